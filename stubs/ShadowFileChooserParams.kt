// Stand-in for the WebView engine's reading of a file chooser's result: Robolectric's WebView has no engine behind it.
// Tests that take a file chooser's result through the app install it with @Config(shadows = ...).
package stubs

import android.app.Activity
import android.content.Intent
import android.webkit.WebChromeClient.FileChooserParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?) = data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
