package com.lorlelin.apklogin

import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.lorlelin.apklogin.entities.GameData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PatternDatabaseTest {
    private val data = Gson().fromJson(File("stubs/db.json").readText(), GameData::class.java).data!!

    // Binds each item of a RecyclerView adapter, as the list would show it
    private fun RecyclerView.Adapter<RecyclerView.ViewHolder>.shown(parent: FrameLayout) =
        (0 until itemCount).map { position -> onCreateViewHolder(parent, 0).also { onBindViewHolder(it, position) }.itemView }

    @Suppress("UNCHECKED_CAST")
    private fun ViewPager2.pages() = (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
        .shown(FrameLayout(context)).map { (it as TextView).text.toString() }

    @Test
    fun eachGamePageGetsDistinctPatternsOfItsOwnProvider() = startDatabase().use {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val pager = activity.findViewById<ViewPager2>(R.id.viewPagerPatterns)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        mapOf(
            "https://game.example/gs2c/html5Game.do?symbol=vs20" to data.pragmaticPlay,
            "https://game.example/pg/index.html?ot=abc" to data.pocketGamesoft,
            "https://game.example/frontend/evo/r2/#provider=nlc&ua_launch_id=1" to data.nolimitCity,
            "https://main-portal.example/promo" to emptyList(),
        ).forEach { (url, patterns) ->
            webView.loadUrl(url)
            val expected = patterns!!.map { it.joinToString("\n") }.distinct()
            idleUntil { pager.pages().isNotEmpty() == expected.isNotEmpty() && expected.containsAll(pager.pages()) }
            assertEquals(minOf(data.display!!, expected.size), pager.pages().distinct().size)
        }
    }

    @Test
    fun failedFetchShowsTheToast() {
        launch()
        assertEquals("Gagal mengambil database Pola Pro", ShadowToast.getTextOfLatestToast())

        val notJson = File.createTempFile("database", ".html").apply { writeText("<html>Service Unavailable</html>") }
        startDatabase(notJson).use {
            ShadowToast.reset()
            launch()
            assertEquals("Gagal mengambil database Pola Pro", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun pagingTheCarouselMovesTheMarkedDot() = startDatabase().use {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val pager = activity.findViewById<ViewPager2>(R.id.viewPagerPatterns)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("https://game.example/gs2c/html5Game.do?symbol=vs20")
        idleUntil { pager.adapter!!.itemCount == data.display }

        pager.currentItem = 2
        @Suppress("UNCHECKED_CAST")
        val dots = (activity.findViewById<RecyclerView>(R.id.dotsRecyclerView).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
            .shown(FrameLayout(activity)).map { (it.background as ColorDrawable).color }
        assertEquals(data.display, dots.size)
        assertEquals(listOf(false, false, true), dots.map { it == activity.getColor(R.color.dot_active) })
    }
}
