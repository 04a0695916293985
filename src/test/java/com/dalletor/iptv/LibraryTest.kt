/*
 * Library screen tests, plus helpers shared by the other test classes: serve, startWith, restart
 * and until. startWith saves the source to the secure preferences before launching, so the new
 * activity loads it. It then writes channels straight into the catalogue, tagged with that
 * source's id. The tests cover section lists with favourites first, search and category filters,
 * favourites kept across a restart, and a series' episodes and a film's details fetched from a
 * provider.
 */
package com.dalletor.iptv

import android.view.View
import com.dalletor.iptv.MainActivity.Channel
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** A provider on loopback answering each request's path and query with [answer] (404 for null). */
internal fun serve(answer: (String) -> String?): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // A single context on "/" sends every path to answer, with the query included, since
    // requestURI.toString() keeps it.
    createContext("/") { exchange ->
        val body = answer(exchange.requestURI.toString())?.toByteArray()
        // A null answer gives a 404 with length -1, meaning no body; otherwise the exact byte
        // length is sent.
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { out -> body?.let(out::write) }
    }
    // Binding port 0 picks a free port, which callers read from server.address.port.
    start()
}

/** Starts the app with [source] saved, then imports [items] into its catalogue the way a load does. */
internal fun startWith(source: PlaylistSource, items: List<Channel> = emptyList()): MainActivity {
    // The source is saved before launch so that the new activity reads it at start.
    PlaylistStore(MainActivity.securePreferences(RuntimeEnvironment.getApplication())).save(listOf(source))
    val activity = restart()
    // Every item's sourceId is overwritten, so the items belong to the saved source whatever id
    // they carried.
    if (items.isNotEmpty()) runBlocking(Dispatchers.IO) { activity.catalogue!!.replaceSource(source, items.map { it.copy(sourceId = source.id) }) }
    return activity
}

internal fun restart(): MainActivity =
    Screens.launch()

/** Waits with the main looper's clock moving, so the library's delayed filters and guide loads run. */
internal fun until(done: () -> Boolean) = Screens.await { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); done() }

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LibraryTest {
    private val source = PlaylistSource(name = "Home", type = "m3u", url = "http://127.0.0.1:9/list.m3u")
    private val live = listOf("News One" to "News", "News Two" to "News", "Sport" to "Sport")
        .mapIndexed { i, (name, group) -> Channel(name, "http://127.0.0.1:9/$i.ts", group = group) }
    /**
     * There are 85 films, zero-padded from Film 01 to Film 85; the 42 even-numbered ones are Drama
     * and the 43 odd-numbered ones are Action.
     */
    private val films = (1..85).map { Channel("Film %02d".format(it), "http://127.0.0.1:9/movie/$it.mp4", group = if (it % 2 == 0) "Drama" else "Action", vod = true) }

    private fun MainActivity.open(label: Int) = Screens.find(root!!, getString(label)).performClick()
    /**
     * This is null when the list holds more than one page, so name comparisons only apply to lists
     * that fit on a page.
     */
    private fun MainActivity.names() = libraryView?.filtered?.takeIf { it.size <= PagedCatalog.PAGE }?.map { it.name }
    /**
     * Rows are matched by a contentDescription equal to the channel name.
     */
    private fun LibraryView.row(name: String): View = Screens.all(list).first { it.contentDescription == name }

    @Test
    fun aSectionListsItsWholeKindWithFavouritesFirstAndSearchAndCategoryNarrowIt() {
        // The series item has an empty URL; it appears in neither live TV nor the 85 movies.
        val activity = startWith(source, live + films + Channel("Show", "", seriesId = "7", vod = true, series = true))
        activity.open(R.string.live_tv)
        until { activity.names() == listOf("News One", "News Two", "Sport") }
        // A long click marks Sport as a favourite, so it leads the list when the section reopens.
        activity.libraryView!!.row("Sport").performLongClick()
        activity.onBackPressedDispatcher.onBackPressed()
        activity.open(R.string.live_tv)
        until { activity.names() == listOf("Sport", "News One", "News Two") }

        activity.open(R.string.movies)
        until { activity.libraryView?.filtered?.size == 85 }
        val movies = activity.libraryView!!
        assertEquals("Film 01", movies.filtered[0].name)
        // Search ignores case: "film 07" matches only Film 07.
        movies.search.setText("film 07")
        until { activity.names() == listOf("Film 07") }
        movies.search.setText("")
        until { movies.filtered.size == 85 }
        // The Drama category leaves 42 films, starting with Film 02.
        Screens.all(movies).first { it is android.widget.Button && it.text == "Drama" }.performClick()
        until { movies.filtered.size == 42 && movies.filtered[0].name == "Film 02" }
    }

    @Test
    fun aFavouriteShowsInTheFavouritesFilterAfterARestart() {
        startWith(source, live).apply {
            open(R.string.live_tv)
            until { names()?.size == 3 }
            libraryView!!.row("News Two").performLongClick()
            // Finishing and restarting shows that the favourite was stored, not just held in
            // memory.
            finish()
        }
        val again = restart()
        again.open(R.string.live_tv)
        until { again.names()?.size == 3 }
        // The ★ button filters the list down to favourites.
        Screens.find(again.libraryView!!, "★").performClick()
        until { again.names() == listOf("News Two") }
        again.home()
        again.open(R.string.favorites)
        until { again.names() == listOf("News Two") }
    }

    @Test
    fun aSeriesOpensItsEpisodesAndAFilmItsDetailsFromTheProvider() {
        val server = serve { path ->
            when {
                "get_series_info" in path && "series_id=7" in path -> """{"episodes":{"1":[{"id":"71","episode_num":2,"title":"Second"},{"id":"70","episode_num":1,"title":"Pilot"}]}}"""
                "get_vod_info" in path && "vod_id=5" in path -> """{"info":{"plot":"A heist goes wrong."}}"""
                else -> null
            }
        }
        try {
            val xtream = PlaylistSource(name = "Provider", type = "xtream", url = "http://127.0.0.1:${server.address.port}/", user = "u", password = "p")
            val activity = startWith(xtream, listOf(Channel("Show", "", seriesId = "7", vod = true, series = true), Channel("Heist", "http://127.0.0.1:9/movie/u/p/5.mp4", streamId = "5", vod = true)))
            activity.open(R.string.series)
            until { activity.names() == listOf("Show") }
            activity.libraryView!!.row("Show").performClick()
            Screens.find(activity.root!!, activity.getString(R.string.details_episodes)).performClick()
            until { activity.libraryView?.titleText?.text == "Show" }
            // Episodes are sorted by number and labelled with season and episode; lastEpisodes
            // holds the same list.
            assertEquals(listOf("S1 E1 · Pilot", "S1 E2 · Second"), activity.names())
            assertEquals(activity.names(), activity.lastEpisodes?.second?.map { it.name })

            activity.showChannels("movies")
            until { activity.names() == listOf("Heist") }
            activity.libraryView!!.row("Heist").performClick()
            until { "A heist goes wrong." in Screens.texts(activity.root!!) }
            // The details screen must offer both the start and download buttons.
            listOf(R.string.details_start, R.string.download_media).forEach { Screens.find(activity.root!!, activity.getString(it)) }
        } finally { server.stop(0) }
    }
}
