package com.lorlelin.apklogin

import android.os.Looper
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
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun databaseAnswered(activity: MainActivity) =
    activity.findViewById<TextView>(R.id.warningWidgetDialog).text.isNotEmpty() || ShadowToast.getLatestToast() != null

// Launches MainActivity as a user starts it, and runs it past its loading animation and first database fetch
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    idleUntil { databaseAnswered(activity) }
}
