/*
 * Checks the floating widget: a tap toggles its dialog and its size between min_widget and
 * max_widget, the dialog shows the warning off game pages and patterns on them, and a drag carries
 * widget and dialog together within the screen. Each test opens its own server and closes it in
 * stopDatabase.
 */
package com.lorlelin.apklogin

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.isVisible
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val database = startDatabase()
    private val activity = launch()
    private val widget = activity.findViewById<View>(R.id.btnWidget)
    private val dialog = activity.findViewById<View>(R.id.layoutWidgetDialog)
    private val max = activity.resources.getDimensionPixelSize(R.dimen.max_widget)
    private val min = activity.resources.getDimensionPixelSize(R.dimen.min_widget)

    /**
     * Size is the layout width, the value compared with min and max.
     */
    private fun View.size() = layoutParams.width

    @After
    fun stopDatabase() = database.close()

    @Test
    fun tapOpensTheDialogWithPatternsInAGameAndTheWarningElsewhere() {
        val warning = activity.findViewById<TextView>(R.id.warningWidgetDialog)
        val patterns = activity.findViewById<View>(R.id.layoutPatterns)

        activity.tap(widget)
        assertTrue(dialog.isVisible)
        assertEquals(max, widget.size())
        assertEquals(1.0f, widget.alpha)
        assertTrue(warning.isVisible)
        assertEquals("POLA AKAN AKTIF DI GAME PRAGMATIC, PG SOFT & NOLIMIT CITY", warning.text)
        assertFalse(patterns.isVisible)

        activity.tap(widget)
        assertFalse(dialog.isVisible)
        assertEquals(min, widget.size())

        // Loading a game URL makes the next tap open the patterns instead of the warning.
        activity.findViewById<WebView>(R.id.webView).loadUrl("https://game.example/gs2c/html5Game.do?symbol=vs20")
        activity.tap(widget)
        assertTrue(dialog.isVisible)
        assertFalse(warning.isVisible)
        assertTrue(patterns.isVisible)
    }

    @Test
    fun dragMovesTheWidgetAndItsDialogWithinTheScreen() {
        val screen = activity.findViewById<View>(R.id.parentViewConstraintLayout)
        val width = widget.width
        val startX = widget.x + 5
        val startY = widget.y + 5
        activity.touch(MotionEvent.ACTION_DOWN, startX, startY)
        activity.touch(MotionEvent.ACTION_MOVE, startX + 30, startY + 100)
        // The widget follows the finger by the same 30, 100, keeping the 5 px grab offset: old x +
        // 30 equals startX + 25; the dialog sits just right of it and 20 px lower.
        assertEquals(startX + 25, widget.x)
        assertEquals(startY + 95, widget.y)
        assertEquals(max, widget.size())
        assertEquals(width + widget.x, dialog.x)
        assertEquals(20 + widget.y, dialog.y)

        // A move past the screen's bottom right corner leaves the widget where it was rather than
        // clamping it to the edge.
        activity.touch(MotionEvent.ACTION_MOVE, screen.width + 100f, screen.height + 100f)
        assertEquals(startX + 25, widget.x)
        assertEquals(startY + 95, widget.y)
        // Letting go shrinks the widget back to min and hides the dialog.
        activity.touch(MotionEvent.ACTION_UP, screen.width + 100f, screen.height + 100f)
        assertEquals(min, widget.size())
        assertFalse(dialog.isVisible)
    }
}
