package com.lorlelin.apklogin

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.core.view.isVisible
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private fun View.size() = layoutParams.width

    @Test
    fun tapOpensTheDialogWithPatternsInAGameAndTheWarningElsewhere() = startDatabase().use {
        val activity = launch()
        val widget = activity.findViewById<View>(R.id.btnWidget)
        val dialog = activity.findViewById<View>(R.id.layoutWidgetDialog)
        val warning = activity.findViewById<View>(R.id.warningWidgetDialog)
        val patterns = activity.findViewById<View>(R.id.layoutPatterns)
        val max = activity.resources.getDimensionPixelSize(R.dimen.max_widget)
        val min = activity.resources.getDimensionPixelSize(R.dimen.min_widget)

        activity.tap(widget)
        assertTrue(dialog.isVisible)
        assertEquals(max, widget.size())
        assertEquals(1.0f, widget.alpha)
        assertTrue(warning.isVisible)
        assertFalse(patterns.isVisible)

        activity.tap(widget)
        assertFalse(dialog.isVisible)
        assertEquals(min, widget.size())

        activity.findViewById<WebView>(R.id.webView).loadUrl("https://game.example/gs2c/html5Game.do?symbol=vs20")
        activity.tap(widget)
        assertTrue(dialog.isVisible)
        assertFalse(warning.isVisible)
        assertTrue(patterns.isVisible)
    }

    @Test
    fun dragMovesTheWidgetAndItsDialogWithinTheScreen() = startDatabase().use {
        val activity = launch()
        val widget = activity.findViewById<View>(R.id.btnWidget)
        val dialog = activity.findViewById<View>(R.id.layoutWidgetDialog)
        val screen = activity.findViewById<View>(R.id.parentViewConstraintLayout)
        val max = activity.resources.getDimensionPixelSize(R.dimen.max_widget)
        val min = activity.resources.getDimensionPixelSize(R.dimen.min_widget)
        val width = widget.width

        val startX = widget.x + 5
        val startY = widget.y + 5
        activity.touch(MotionEvent.ACTION_DOWN, startX, startY)
        activity.touch(MotionEvent.ACTION_MOVE, startX + 30, startY + 100)
        assertEquals(startX + 25, widget.x)
        assertEquals(startY + 95, widget.y)
        assertEquals(max, widget.size())
        assertEquals(width + widget.x, dialog.x)
        assertEquals(20 + widget.y, dialog.y)

        activity.touch(MotionEvent.ACTION_MOVE, screen.width + 100f, screen.height + 100f)
        assertEquals(startX + 25, widget.x)
        assertEquals(startY + 95, widget.y)
        activity.touch(MotionEvent.ACTION_UP, screen.width + 100f, screen.height + 100f)
        assertEquals(min, widget.size())
        assertFalse(dialog.isVisible)
    }
}
