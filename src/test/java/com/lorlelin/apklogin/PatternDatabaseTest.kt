/*
 * Checks the app's use of the fetched pattern database: each game page gets its own provider's
 * patterns, a failed fetch shows a toast, and paging moves the marked dot. Expected data comes
 * from the same stubs/db.json the server serves.
 */
package com.lorlelin.apklogin

import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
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
    private val activity = launch()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val pager = activity.findViewById<ViewPager2>(R.id.viewPagerPatterns)

    init {
        // The shadow WebView loads nothing, so the client's page-load callbacks are fired here by
        // hand.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
    }

    // Binds each item of a list's adapter, as the list would show it
    @Suppress("UNCHECKED_CAST")
    private fun shown(list: RecyclerView) = (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).run {
        (0 until itemCount).map { position -> onCreateViewHolder(list, 0).also { onBindViewHolder(it, position) }.itemView }
    }

    /**
     * ViewPager2 keeps its pages in an inner RecyclerView, its first child.
     */
    private fun pages() = shown(pager.getChildAt(0) as RecyclerView).map { (it as TextView).text.toString() }

    @Test
    fun eachGamePageGetsDistinctPatternsOfItsOwnProvider() = startDatabase().use {
        mapOf(
            "https://game.example/gs2c/html5Game.do?symbol=vs20" to data.pragmaticPlay,
            "https://game.example/pg/index.html?ot=abc" to data.pocketGamesoft,
            "https://game.example/frontend/evo/r2/#provider=nlc&ua_launch_id=1" to data.nolimitCity,
            "https://main-portal.example/promo" to emptyList(),
        ).forEach { (url, patterns) ->
            webView.loadUrl(url)
            // Duplicates in the data are merged; the wait ends once every page comes from that
            // set, and the check wants min(display, distinct patterns) different pages, e.g.
            // display 3 with 5 distinct patterns gives 3, and the promo page with none gives 0.
            val expected = patterns!!.map { it.joinToString("\n") }.distinct()
            idleUntil { pages().isNotEmpty() == expected.isNotEmpty() && expected.containsAll(pages()) }
            assertEquals(minOf(data.display!!, expected.size), pages().distinct().size)
        }
    }

    @Test
    fun failedFetchShowsTheToast() {
        // launch() in the field initialiser ran with no server, so its fetch has already failed.
        assertEquals("Gagal mengambil database Pola Pro", ShadowToast.getTextOfLatestToast())

        // A served HTML page fails to parse as JSON and gives the same toast as no server.
        val notJson = File.createTempFile("database", ".html").apply { writeText("<html>Service Unavailable</html>") }
        startDatabase(notJson).use {
            ShadowToast.reset()
            launch()
            assertEquals("Gagal mengambil database Pola Pro", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun pagingTheCarouselMovesTheMarkedDot() = startDatabase().use {
        webView.loadUrl("https://game.example/gs2c/html5Game.do?symbol=vs20")
        idleUntil { pager.adapter!!.itemCount == data.display }

        // Setting the page moves the mark to the third dot; the expected list shows display is 3
        // here.
        pager.currentItem = 2
        val dots = shown(activity.findViewById(R.id.dotsRecyclerView)).map { (it.background as ColorDrawable).color }
        assertEquals(data.display, dots.size)
        assertEquals(listOf(false, false, true), dots.map { it == activity.getColor(R.color.dot_active) })
    }
}
