/*
 * Sets the AcidBold font from the app's assets on every instance as it is built, including those
 * inflated from layout XML.
 */
package com.lorlelin.apklogin.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class AcidBoldTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        typeface = Typeface.createFromAsset(context.assets, "fonts/AcidBold.ttf")
    }
}
