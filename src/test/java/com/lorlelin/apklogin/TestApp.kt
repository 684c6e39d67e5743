/*
 * Shared helpers for the Robolectric tests: start the database server, run the main looper until a
 * condition holds, launch the activity past its start-up, and feed touches through the window.
 * launch() needs idleUntil because the fetch is answered on OkHttp's threads, which Robolectric's
 * paused looper does not wait for.
 */
package com.lorlelin.apklogin

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lorlelin.apklogin.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PatternDbServer
import java.io.File
import java.time.Duration

// Starts the pattern-database stand-in where the JVM's https proxy setting points
fun startDatabase(file: File = File("stubs/db.json")) =
    PatternDbServer(file, System.getProperty("https.proxyPort").toInt())

// Lets the main looper run until done() holds, while OkHttp answers on its own threads
fun idleUntil(done: () -> Boolean) {
    // A ten-second ceiling turns a hang into a "timed out" failure; each round runs posted
    // main-thread work, then sleeps so other threads can answer.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The fetch has answered once the dialog's warning text is set or any toast has shown.
 */
fun databaseAnswered(activity: MainActivity) =
    activity.findViewById<TextView>(R.id.warningWidgetDialog).text.isNotEmpty() || ShadowToast.getLatestToast() != null

// Launches MainActivity as a user starts it, and runs it past its loading animation and first database fetch
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    idleUntil { databaseAnswered(activity) }
}

// A finger on the screen: the event goes through the activity's window to the view under it
fun MainActivity.touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    shadowOf(mainLooper).idle()
}

fun MainActivity.tap(view: View) {
    val x = view.x + view.width / 2f
    val y = view.y + view.height / 2f
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
}
