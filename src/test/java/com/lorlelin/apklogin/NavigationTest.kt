/*
 * Drives MainActivity's web view callbacks by hand through Robolectric's shadow WebView, which
 * loads nothing, to check how URLs are routed, when the error page shows and goes, what back does,
 * and how a picked file returns to the page. Each test gets a fresh activity from launch() in the
 * field initialisers; those needing pattern data also run startDatabase().use.
 */
package com.lorlelin.apklogin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.isVisible
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ShadowFileChooserParams

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class NavigationTest {
    private val activity = launch()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val client = shadowOf(webView).webViewClient
    private val dialog = activity.findViewById<View>(R.id.layoutWidgetDialog)

    /**
     * Builds a main-frame GET request with a user gesture for the given URL, the shape a tapped
     * link would have.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun linksLoadInTheWebViewOrOpenTheirApp() = startDatabase().use {
        activity.tap(activity.findViewById(R.id.btnWidget))
        // true means the app took the URL and loaded it in the same web view itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://main-portal.example/promo")))
        assertEquals("https://main-portal.example/promo", shadowOf(webView).lastLoadedUrl)
        assertFalse(dialog.isVisible)

        val widget = activity.findViewById<View>(R.id.btnWidget)
        val screen = activity.findViewById<View>(R.id.parentViewConstraintLayout)
        // A game URL sends the widget to the right edge, x = screen width minus widget width, and
        // y 120; the move completes on the main looper, hence the wait.
        client.shouldOverrideUrlLoading(webView, request("https://game.example/gs2c/html5Game.do?symbol=vs20"))
        idleUntil { widget.x == screen.width - widget.width.toFloat() }
        assertEquals(120f, widget.y)

        // A non-web scheme goes out as an ACTION_VIEW intent for another app, and the web view
        // keeps the game page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0800123")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("tel:0800123"), intent.data)
        assertEquals("https://game.example/gs2c/html5Game.do?symbol=vs20", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun errorPageShowsOnCacheMissAndItsButtonsReloadOrGoHome() {
        val error = activity.findViewById<View>(R.id.contentError)
        // A cache-miss error shows the error layout; the next page start hides it again.
        client.onReceivedError(webView, request("https://main-portal.example/promo"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_UNKNOWN
            override fun getDescription() = "net::ERR_CACHE_MISS"
        })
        assertTrue(error.isVisible)
        client.onPageStarted(webView, "https://main-portal.example/promo", null)
        assertFalse(error.isVisible)

        // Reload loads the last finished URL: here .../promo comes back as .../promo/ while
        // .../index.html?ot=abc is loaded unchanged.
        client.onPageFinished(webView, "https://main-portal.example/promo")
        activity.findViewById<View>(R.id.btnReload).performClick()
        assertEquals("https://main-portal.example/promo/", shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, "https://game.example/index.html?ot=abc")
        activity.findViewById<View>(R.id.btnReload).performClick()
        assertEquals("https://game.example/index.html?ot=abc", shadowOf(webView).lastLoadedUrl)
        activity.findViewById<View>(R.id.btnHome).performClick()
        assertEquals("https://main-portal.example/home", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheWebViewThenLeavesAndClosesTheDialog() {
        shadowOf(webView).pushEntryToHistory("https://main-portal.example/home")
        shadowOf(webView).pushEntryToHistory("https://main-portal.example/promo")
        activity.tap(activity.findViewById(R.id.btnWidget))
        // With the dialog open and history to go back through, the first back press steps the web
        // view back and hides the dialog without finishing.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        assertFalse(dialog.isVisible)

        // The second press finishes the activity instead of stepping back again.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val chrome = shadowOf(webView).webChromeClient
        var picked: Array<Uri>? = null
        // Parameters that ask for one file of any type; createIntent gives the picker intent the
        // activity starts for a result.
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { picked = it }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        val file = Uri.parse("content://files/1")
        // The result is read through ShadowFileChooserParams, installed by @Config, so the picked
        // URI reaches the callback as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked?.toList())

        // checkActivities(true) makes starting an activity with no handler fail, so the chooser
        // returns false and shows the toast.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(webView, ValueCallback { picked = it }, params))
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
    }
}
