/*
 * Prints a one-time report of the launched screen: the loading text, overlay and widget
 * visibility, the first URL the web view was asked to load, the dialog's warning text, the number
 * of pattern pages and the last toast, if any.
 */
package com.lorlelin.apklogin

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The app's start (README): runs MainActivity in Robolectric against the database stand-in and prints the screen.
// It asserts nothing and is not part of the test run.
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // use closes the server when the block ends, so the launch and every read happen while it
        // still answers.
        startDatabase().use {
            val activity = launch()
            fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
            println("loading text:    " + activity.findViewById<TextView>(R.id.loadingText).text)
            println("loading overlay: " + shown(R.id.contentLoading))
            println("widget button:   " + shown(R.id.btnWidget))
            println("web page asked:  " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            println("widget dialog:   " + activity.findViewById<TextView>(R.id.warningWidgetDialog).text)
            println("patterns:        " + activity.findViewById<ViewPager2>(R.id.viewPagerPatterns).adapter?.itemCount)
            ShadowToast.getTextOfLatestToast()?.let { println("toast:           $it") }
        }
    }
}
