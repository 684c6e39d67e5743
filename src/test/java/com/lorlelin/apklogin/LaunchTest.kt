/*
 * Checks the first seconds after launch: the loading overlay covers the screen and hides the
 * widget while the home page is requested, and after five seconds of main-looper time the loading
 * text is fully typed and the widget appears.
 */
package com.lorlelin.apklogin

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.isVisible
import com.lorlelin.apklogin.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun loadingOverlayTypesItsTextThenGivesWayToTheWidget() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val overlay = activity.findViewById<View>(R.id.contentLoading)
        val widget = activity.findViewById<View>(R.id.btnWidget)
        assertTrue(overlay.isVisible)
        assertFalse(widget.isVisible)
        assertEquals("https://main-portal.example/home", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val text = activity.findViewById<TextView>(R.id.loadingText).text.toString()
        // A trailing | is dropped before comparing, so the check holds whether or not it is still
        // shown.
        assertEquals(activity.getString(R.string.loading_text), text.removeSuffix("|"))
        assertFalse(overlay.isVisible)
        assertTrue(widget.isVisible)
        // No database server runs in this test, so this waits for the failed fetch's toast before
        // the test ends.
        idleUntil { databaseAnswered(activity) }
    }
}
