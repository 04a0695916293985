/*
 * Provides the shared source-test helpers and the tests that add, edit, reload, remove and refuse
 * sources through the app's screens. Provider is a loopback HttpServer that answers from a
 * path-to-body map which tests rewrite while it runs, and from fixed Xtream API answers.
 * SourceSteps finds views by their visible text, fills forms and polls with Screens.await until
 * loads, dialogs or summaries appear. Each step needs SourceSteps.start to have run first, since
 * it waits for the start jobs before any click. SourcesTest then checks the stored sources,
 * catalogue counts, preferences and toasts that each flow leaves behind.
 */
package com.dalletor.iptv

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.job

/** A provider on 127.0.0.1: playlists by path, and an Xtream API (password "bad" fails the login). */
class Provider : AutoCloseable {
    /**
     * Maps request path to body; tests add, replace or remove entries while the server's thread
     * reads them, hence a concurrent map.
     */
    val files = ConcurrentHashMap<String, String>()
    /**
     * Port 0 lets the system pick a free port; base reads the chosen port back once the server has
     * started.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val uri = exchange.requestURI
            // Any path ending in player_api.php is answered by xtream; other paths come from files
            // and are null when absent.
            val body = if (uri.path.endsWith("player_api.php")) xtream(uri.query.orEmpty()) else files[uri.path]
            val bytes = body.orEmpty().toByteArray()
            // A missing path answers 404. A length of -1 tells HttpServer that no body follows,
            // whereas 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Built after server is initialised, so the bound port is already known.
     */
    val base = "http://127.0.0.1:${server.address.port}"

    /**
     * Takes the value of the action parameter. A query with no action is a login, which fails with
     * auth 0 only when "password=bad" appears in it. For example, "username=me&password=secret"
     * yields the active account, "action=get_vod_streams" yields one film, and any other action
     * yields an empty array.
     */
    private fun xtream(query: String) = when (query.split('&').firstOrNull { it.startsWith("action=") }?.substringAfter('=')) {
        null -> if ("password=bad" in query) """{"user_info":{"auth":0}}"""
            else """{"user_info":{"auth":1,"status":"Active"},"server_info":{"timezone":"Europe/Amsterdam"}}"""
        "get_live_streams" -> """[{"stream_id":1,"name":"News","category_id":"1"},{"stream_id":2,"name":"Sport","category_id":"2"}]"""
        "get_vod_streams" -> """[{"stream_id":10,"name":"Film","container_extension":"mkv"}]"""
        "get_series" -> """[{"series_id":20,"name":"Show"}]"""
        else -> "[]"
    }

    /** An M3U list with a guide URL: [live] channels in [groups] groups, then films and series. */
    fun playlist(path: String, live: Int, groups: Int = 2, movies: Int = 0, series: Int = 0): String {
        // For example, live = 3 and groups = 2 give the group titles G0, G1, G0; films and series
        // carry no group.
        files[path] = "#EXTM3U x-tvg-url=\"$base/guide.xml\"\n" +
            (0 until live).joinToString("") { "#EXTINF:-1 tvg-id=\"c$it\" group-title=\"G${it % groups}\",Channel $it\n$base/live/$it.ts\n" } +
            (0 until movies).joinToString("") { "#EXTINF:-1,Film $it\n$base/movie/$it.mkv\n" } +
            (0 until series).joinToString("") { "#EXTINF:-1,Show $it\n$base/series/$it.mp4\n" }
        // Returns the full URL to type into the form; calling again with the same path replaces
        // that body.
        return base + path
    }

    /**
     * Stops at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/** Steps through the app's screens, shared by the source tests. */
object SourceSteps {
    /** Starts the app and waits for its start jobs (library, licence, update check) to end. */
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        Screens.await { activity.catalogueReady.isCompleted && activity.lifecycleScope.coroutineContext.job.children.none() }
    }

    /**
     * The label is a string resource id; it is translated with activity.t and matched against the
     * text on screen.
     */
    fun click(activity: MainActivity, label: Int) = Screens.find(activity.root!!, activity.t(label)).performClick()

    /**
     * Throws NoSuchElementException when no EditText carries that content description.
     */
    fun field(root: View, label: String) = Screens.all(root).filterIsInstance<EditText>().first { it.contentDescription == label }

    /** Waits for a showing dialog with [text] in it; others (the trial notice with the vendor stand-in) may be open too. */
    fun dialogWith(text: String): AlertDialog {
        // Written on each poll inside the await lambda and read after the wait ends.
        var found: AlertDialog? = null
        Screens.await {
            // lastOrNull takes the most recently shown match, so an older dialog with the same
            // text does not hide a newer one.
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { dialog -> dialog.isShowing && Screens.texts(dialog.window!!.decorView).any { text in it } }
            found != null
        }
        return found!!
    }

    /**
     * A load counts as finished once the activity clears playlistLoadJob.
     */
    fun awaitLoad(activity: MainActivity) = Screens.await { activity.playlistLoadJob == null }

    /** From home ("Add content") or the source list, Add M3U: fills the form and waits for the load. */
    fun addM3u(activity: MainActivity, url: String, name: String = "Home") {
        // With no sources yet, the form is reached from home's Add content tile; otherwise the
        // screen is taken to already offer Add M3U.
        if (activity.sources.isEmpty()) { activity.home(); Screens.find(activity.root!!, activity.t(R.string.add_content_title)).performClick() }
        click(activity, R.string.add_m3u)
        field(activity.root!!, activity.t(R.string.form_name_example)).setText(name)
        field(activity.root!!, activity.t(R.string.m3u_url)).setText(url)
        click(activity, R.string.add_load)
        awaitLoad(activity)
    }

    /**
     * Runs block on a fresh single thread and waits for it; an exception in block comes back from
     * get wrapped in ExecutionException, and the pool is shut down either way.
     */
    fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { pool -> try { pool.submit(block).get() } finally { pool.shutdown() } }

    /** Waits until the source list shows [summary]. */
    fun awaitSummary(activity: MainActivity, summary: String) = Screens.await { summary in Screens.texts(activity.root!!) }
}

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SourcesTest {
    private val provider = Provider()

    @After fun stop() = provider.close()

    @Test
    fun m3uAddedFromTheFormIsInTheCatalogueWithItsCounts() {
        val activity = SourceSteps.start()
        // Defaults to two groups, so the summary's last figure below is 2.
        SourceSteps.addM3u(activity, provider.playlist("/list.m3u", live = 2, movies = 1, series = 1))
        SourceSteps.dialogWith(activity.t(R.string.playlist_saved_counts, 2, 1, 1))
        // The summary figures are live, films, series and groups, as the later summaries with 3
        // and 5 channels confirm.
        SourceSteps.awaitSummary(activity, activity.t(R.string.playlist_summary, 2, 1, 1, 2))
        val source = activity.playlistStore.read().single()
        assertEquals(mapOf("live" to 2, "movies" to 1, "series" to 1), SourceSteps.io { activity.catalogue!!.counts(listOf(source)) })
        // The guide URL from the x-tvg-url header is stored under epg_ followed by the source id.
        assertEquals("${provider.base}/guide.xml", activity.prefs.getString("epg_${source.id}", null))
        // Defaults to true, so a missing flag fails as surely as a flag left set.
        assertFalse(activity.getSharedPreferences("startup_guard", 0).getBoolean("loading", true))
    }

    @Test
    fun editAndReloadChangeTheListAndAFailedReloadKeepsTheEntries() {
        val activity = SourceSteps.start()
        SourceSteps.addM3u(activity, provider.playlist("/a.m3u", live = 2))
        SourceSteps.click(activity, R.string.playlist_edit)
        // Points the source at a new path holding 3 channels.
        SourceSteps.field(activity.root!!, activity.t(R.string.m3u_url)).setText(provider.playlist("/b.m3u", live = 3))
        SourceSteps.click(activity, R.string.playlist_save_reload)
        SourceSteps.awaitLoad(activity)
        SourceSteps.awaitSummary(activity, activity.t(R.string.playlist_summary, 3, 0, 0, 2))
        assertEquals("${provider.base}/b.m3u", activity.sources.single().url)
        // The same path now holds 5 channels in 4 groups, which a plain refresh picks up.
        provider.playlist("/b.m3u", live = 5, groups = 4)
        SourceSteps.click(activity, R.string.refresh_sources)
        SourceSteps.awaitLoad(activity)
        SourceSteps.awaitSummary(activity, activity.t(R.string.playlist_summary, 5, 0, 0, 4))
        // The path now answers 404; the refresh fails with a toast, and the 5 stored live channels
        // remain.
        provider.files.remove("/b.m3u")
        SourceSteps.click(activity, R.string.refresh_sources)
        SourceSteps.awaitLoad(activity)
        assertTrue(ShadowToast.showedToast(activity.t(R.string.sources_refresh_failed)))
        assertEquals(5, SourceSteps.io { activity.catalogue!!.counts(activity.sources) }["live"])
    }

    @Test
    fun xtreamAccountLoadsAndRemovingItDropsItsRows() {
        val activity = SourceSteps.start()
        activity.sourcesMenu()
        SourceSteps.click(activity, R.string.add_xtream)
        val form = activity.root!!
        // Entered without a scheme; the stored url below carries the full base, so the scheme is
        // added on saving.
        SourceSteps.field(form, activity.t(R.string.server_url)).setText(provider.base.removePrefix("http://"))
        SourceSteps.field(form, activity.t(R.string.username)).setText("me")
        SourceSteps.field(form, activity.t(R.string.password)).setText("secret")
        SourceSteps.click(activity, R.string.add_load)
        SourceSteps.awaitLoad(activity)
        // Provider's fixed answers give 2 live streams, 1 film and 1 series.
        SourceSteps.dialogWith(activity.t(R.string.playlist_saved_counts, 2, 1, 1))
        SourceSteps.awaitSummary(activity, activity.t(R.string.playlist_summary, 2, 1, 1, 2))
        val source = activity.playlistStore.read().single()
        assertEquals(listOf("xtream", provider.base, "me", "Europe/Amsterdam"), listOf(source.type, source.url, source.user, source.providerZone))

        SourceSteps.click(activity, R.string.remove_source)
        // Removal waits for the positive button of the confirmation dialog.
        SourceSteps.dialogWith(activity.t(R.string.remove_playlist_note)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.await { activity.sources.isEmpty() && activity.t(R.string.playlist_setup) in Screens.texts(activity.root!!) }
        assertTrue(activity.playlistStore.read().isEmpty())
        // Queries the live rows under the removed source's id; none may remain.
        val rows = SourceSteps.io { activity.catalogue!!.query(CatalogDatabase.Query("live", listOf(source.id), false)).size }
        assertEquals(0, rows)
        assertNull(SourceSteps.io { activity.catalogue!!.sourceStats(source) })
        assertEquals(0, activity.catalogueCounts.values.sum())
    }

    @Test
    fun aDuplicateOrARefusedLoginAddsNothing() {
        val activity = SourceSteps.start()
        val url = provider.playlist("/list.m3u", live = 2)
        SourceSteps.addM3u(activity, url)
        // The same URL under another name is refused as a duplicate.
        SourceSteps.addM3u(activity, url, name = "Again")
        assertTrue(ShadowToast.showedToast(activity.t(R.string.provider_duplicate)))
        // Opens the Xtream form directly, here with the scheme included in the server URL.
        activity.sourceForm(null, "xtream")
        SourceSteps.field(activity.root!!, activity.t(R.string.server_url)).setText(provider.base)
        SourceSteps.field(activity.root!!, activity.t(R.string.username)).setText("me")
        // Provider answers auth 0 to this password, so the login is refused.
        SourceSteps.field(activity.root!!, activity.t(R.string.password)).setText("bad")
        SourceSteps.click(activity, R.string.add_load)
        SourceSteps.awaitLoad(activity)
        assertTrue(ShadowToast.showedToast(activity.t(R.string.provider_login)))
        // Only the first source, under its default name, was stored.
        assertEquals(listOf("Home"), activity.playlistStore.read().map { it.name })
        assertFalse(activity.getSharedPreferences("startup_guard", 0).getBoolean("loading", true))
    }
}
