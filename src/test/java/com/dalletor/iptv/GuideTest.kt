/*
 * Tests programme guides against a loopback HTTP server started by serve. The first test loads an
 * XMLTV guide through the EPG form. The second fetches an xtream provider listing once and then
 * answers from the cache. The third builds replay URLs for past programmes on archive channels.
 * The value now is rounded down to a whole minute, and programme() writes an XMLTV element with a
 * UTC start and a stop one hour later.
 */
package com.dalletor.iptv

import android.util.Base64
import android.widget.EditText
import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class GuideTest {
    /**
     * Integer division drops the seconds, so 12:34:56.789 becomes 12:34:00.000, and times stay
     * equal through minute-precision formats and second-based timestamps.
     */
    private val now = System.currentTimeMillis() / 60_000 * 60_000
    /**
     * Locale.ROOT and UTC keep the formatted digits independent of the device's locale and time
     * zone.
     */
    private fun utc(pattern: String, time: Long) = SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))
    private fun programme(channel: String, start: Long, title: String) =
        """<programme channel="$channel" start="${utc("yyyyMMddHHmmss", start)} +0000" stop="${utc("yyyyMMddHHmmss", start + 3_600_000)} +0000"><title>$title</title></programme>"""

    @Test
    fun anXmltvGuideLoadedThroughTheEpgFormAnswersForTheMatchingChannel() {
        // guide.xml has two one.tv programmes, one that started 30 minutes ago and one that starts
        // in 30 minutes, plus one for other.tv. empty.xml has none, and any other path gets a 404.
        val server = serve { path ->
            when (path) {
                "/guide.xml" -> "<tv>${programme("one.tv", now - 1_800_000, "Morning")}${programme("one.tv", now + 1_800_000, "Noon")}${programme("other.tv", now, "Elsewhere")}</tv>"
                "/empty.xml" -> "<tv></tv>"
                else -> null
            }
        }
        try {
            val source = PlaylistSource(name = "Home", type = "m3u", url = "http://127.0.0.1:9/list.m3u")
            val activity = startWith(source, listOf(Channel("One", "http://127.0.0.1:9/1.ts", "one.tv"), Channel("Two", "http://127.0.0.1:9/2.ts", "two.tv")))
            val base = "http://127.0.0.1:${server.address.port}"
            activity.epgForm(source)
            val url = Screens.all(activity.root!!).filterIsInstance<EditText>().single()
            // A guide with no programmes is rejected first, shown by the epg_invalid toast.
            url.setText("$base/empty.xml")
            Screens.find(activity.root!!, activity.getString(R.string.load_epg)).performClick()
            until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.epg_invalid) }
            url.setText("$base/guide.xml")
            Screens.find(activity.root!!, activity.getString(R.string.load_epg)).performClick()
            // After a valid load, the live section opens with both channels.
            until { activity.libraryView?.section == "live" && activity.libraryView!!.filtered.size == 2 }
            val (one, two) = activity.libraryView!!.filtered
            // one.tv gets both of its programmes in start order, two.tv gets none, and the guide
            // URL is saved under "epg_" plus the source id.
            assertEquals(listOf("Morning", "Noon"), runBlocking { activity.guideFor(one) }.map { it.title })
            assertEquals(emptyList<GuideProgramme>(), runBlocking { activity.guideFor(two) })
            assertEquals("$base/guide.xml", activity.prefs.getString("epg_${source.id}", null))
        } finally { server.stop(0) }
    }

    @Test
    fun anArchiveChannelsGuideComesFromTheProviderOnceThenFromTheCache() {
        val calls = mutableListOf<String>()
        // The provider sends the title Base64-encoded and the times as seconds in strings, one
        // hour apart.
        val listing = """{"epg_listings":[{"title":"${Base64.encodeToString("Evening news".toByteArray(), Base64.NO_WRAP)}","start_timestamp":"${now / 1000}","stop_timestamp":"${now / 1000 + 3600}"}]}"""
        // Only stream 9 requests are answered, and each records its action name taken from the
        // query.
        val server = serve { path -> if ("stream_id=9" in path) listing.also { calls += path.substringAfter("action=").substringBefore('&') } else null }
        try {
            val source = PlaylistSource(name = "Provider", type = "xtream", url = "http://127.0.0.1:${server.address.port}/", user = "u", password = "p")
            val activity = startWith(source)
            val channel = Channel("Nine", "http://127.0.0.1:9/live/u/p/9.ts", sourceId = source.id, streamId = "9", archiveDays = 2)
            // The live list asks through RenderLibraryGuide with the archive flag, once per list open.
            val guide = RenderLibraryGuide(activity)
            // The title comes back decoded and the start back in milliseconds; two lookups making
            // a single recorded call shows the second came from the cache.
            assertEquals(listOf("Evening news"), runBlocking { guide(channel, true) }.map { it.title })
            assertEquals(listOf(now), runBlocking { guide(channel, true) }.map { it.start })
            assertEquals(listOf("get_simple_data_table"), calls)
            // A VOD copy of the same channel gets an empty guide.
            assertEquals(emptyList<GuideProgramme>(), runBlocking { activity.guideFor(channel.copy(vod = true)) })
        } finally { server.stop(0) }
    }

    @Test
    fun aPastProgrammeOnAnArchiveChannelPlaysFromTheTimeshiftUrl() {
        val source = PlaylistSource(name = "Provider", type = "xtream", url = "http://127.0.0.1:9/", user = "u", password = "p")
        val activity = startWith(source)
        val channel = Channel("Nine", "http://127.0.0.1:9/live/u/p/9.ts", sourceId = source.id, streamId = "9", archiveDays = 2)
        val past = GuideProgramme(now - 7_200_000, now - 3_600_000, "Match")
        // The replay URL is base/timeshift/user/password/60/start/streamId.ts, with the start
        // formatted as yyyy-MM-dd:HH-mm in UTC.
        assertEquals("http://127.0.0.1:9/timeshift/u/p/60/${utc("yyyy-MM-dd:HH-mm", past.start)}/9.ts", activity.replayOf(channel, past)?.url)
        // A programme that started 3 days ago is beyond archiveDays = 2, so there is no replay.
        assertNull(activity.replayOf(channel, past.copy(start = now - 3 * 86_400_000L)))
        // The programme dialog must offer a watch-replay button; with archiveDays 0 a toast says
        // replay is unavailable.
        activity.openProgramme(channel, past)
        Screens.find(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.watch_replay))
        activity.openProgramme(channel.copy(archiveDays = 0), past)
        assertEquals(activity.getString(R.string.guide_replay_unavailable), ShadowToast.getTextOfLatestToast())
    }
}
