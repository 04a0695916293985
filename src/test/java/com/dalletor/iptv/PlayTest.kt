/*
 * Runs the player screen against a local HttpServer that serves a 20-second silent WAV, or a 404
 * while broken is set. Each test launches a settled MainActivity. openPlayer starts playback
 * directly, while the channel steps and home entries go through play(). The until helper moves
 * Robolectric's paused clock 2 ms per loop so the player thread can progress. Tests cover reaching
 * playback with its controls, retrying after an error, loading an external subtitle, remembering a
 * film position, next and previous channel order, and the paths that open the licence form instead
 * of a player.
 */
package com.dalletor.iptv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.SubtitleView
import com.dalletor.iptv.MainActivity.Channel
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The player screen on a WAV stream served from this machine, started behind play()'s gate (openPlayer). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PlayTest {
    private lateinit var server: HttpServer
    private lateinit var activity: MainActivity
    /**
     * Computed on each read, because the port is only known after the server has bound to port 0.
     */
    private val url get() = "http://127.0.0.1:${server.address.port}/stream.wav"
    /**
     * Written by the test and read on the server's handler thread, hence volatile.
     */
    @Volatile private var broken = false

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            val body = wav(20)
            createContext("/") { exchange ->
                if (broken) exchange.sendResponseHeaders(404, -1).also { exchange.close() }
                else { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) } }
            }
            start()
        }
        activity = Screens.launch()
    }

    @After
    fun stop() { activity.stopPlayback(); server.stop(0) }

    private fun player() = activity.playerView?.player

    /** ExoPlayer's playback thread waits on the paused clock: move it 2 ms a round (the licence watch ticks at 1 s). */
    private fun until(done: () -> Boolean) = Screens.await { ShadowSystemClock.advanceBy(Duration.ofMillis(2)); done() }

    @Test
    fun liveChannelReachesPlayingWithItsControls() {
        activity.openPlayer(Channel("News", url))
        until { player()?.playbackState == Player.STATE_READY && player()?.isPlaying == true }
        val labels = Screens.texts(activity.root!!)
        listOf(R.string.audio_title, R.string.subtitles_title, R.string.video_quality, R.string.player_more, R.string.player_next_channel, R.string.live_tv)
            .forEach { id -> assertTrue(labels.any { it.startsWith(activity.getString(id)) }) }
        assertTrue(activity.playerView is PicturePlayerView)
        activity.navigateBack()
        // Leaving the player screen releases the engine.
        assertNull(activity.engine)
    }

    @Test
    fun retryPlaysAFailedStreamAgainAndSubtitlesComeFromAPickedFileAtTheChosenSize() {
        broken = true
        activity.prefs.edit().putInt("subtitle_size", 2).apply()
        activity.openPlayer(Channel("Film", url, vod = true))
        // With the server broken, the first load ends in a player error that the retry below must
        // get past.
        until { player()?.playerError != null }
        val size = SubtitleView::class.java.getDeclaredField("defaultTextSize").apply { isAccessible = true }
        // Subtitle size setting 2 gives 1.5 times the default text size fraction, read through
        // reflection from SubtitleView's private field.
        assertEquals(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.5f, size.getFloat(activity.playerView!!.subtitleView!!), 1e-6f)
        broken = false
        // The stream works again from here; the first item of the more dialog opened here is
        // clicked as the retry.
        Screens.find(activity.root!!, activity.getString(R.string.player_more)).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        until { player()?.playbackState == Player.STATE_READY && player()?.isPlaying == true }
        // Subtitles > Load subtitle file: the picked WebVTT file becomes a text track.
        val vtt = File(activity.cacheDir, "film.vtt").apply { writeText("WEBVTT\n\n00:00.000 --> 00:05.000\nHello\n") }
        Screens.find(activity.root!!, activity.getString(R.string.subtitles_title)).performClick()
        Screens.find(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.subtitle_external)).performClick()
        // Answers the activity the app started for a result with the VTT file's Uri, as a file
        // picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(vtt)))
        until { player()?.currentTracks?.groups?.any { it.type == C.TRACK_TYPE_TEXT } == true }
    }

    @Test
    fun filmPositionIsRememberedAndResumed() {
        val film = Channel("Film", url, sourceId = "s", vod = true)
        activity.openPlayer(film)
        until { player()?.playbackState == Player.STATE_READY }
        player()!!.seekTo(12_000)
        until { player()?.playbackState == Player.STATE_READY && player()!!.currentPosition >= 12_000 }
        activity.navigateBack()
        Screens.await { activity.libraryView != null }
        val (saved, progress) = activity.history().first()
        assertEquals(film.identity(), saved.identity())
        // The duration is the WAV's 20 s, and the saved position may run up to a second past the
        // seek target.
        assertTrue(progress.position in 12_000..13_000 && progress.duration == 20_000L)
        // Reopens the film at the saved position, which must be where playback resumes.
        activity.openPlayer(saved, progress.position)
        until { player()?.playbackState == Player.STATE_READY }
        assertTrue(player()!!.currentPosition >= 12_000)
    }

    @Test
    fun nextAndPreviousChannelFollowTheCatalogueOrderBehindTheGate() {
        val source = PlaylistSource(id = "s1", name = "S", type = "m3u", url = url)
        val items = listOf("Zulu", "Alpha", "Mike").map { Channel(it, "$url?$it", sourceId = source.id) }
        activity.sources = mutableListOf(source)
        PlaylistStore(activity.prefs).save(activity.sources)
        val db = activity.catalogue!!
        runBlocking(Dispatchers.IO) { db.replaceSource(source, items) }
        fun step(from: Channel, direction: Int) = runBlocking(Dispatchers.IO) { db.adjacent(activity.sources, true, from.identity(), direction)?.name }
        // Order follows the names, not insertion: from Zulu the next step wraps to Alpha and the
        // previous is Mike, and from Mike the next is Zulu.
        assertEquals(listOf("Alpha", "Mike", "Zulu"), listOf(step(items[0], 1), step(items[0], -1), step(items[2], 1)))
        // A step in the player goes through play()'s gate: without a licence it opens the licence form.
        activity.openPlayer(items[0])
        Screens.find(activity.root!!, activity.getString(R.string.player_next_channel)).performClick()
        // The engine becomes null once the gate closes the player and shows the licence form
        // instead.
        Screens.await { activity.engine == null }
        assertTrue(Screens.texts(activity.root!!).contains(activity.getString(R.string.account)))
    }

    @Test
    fun continueWatchingWithoutLicenceOpensTheLicenceForm() {
        // Stores 5 s watched out of 20 s, so the home screen offers the film to continue.
        activity.remember(Channel("Film", url, vod = true), 5_000, 20_000)
        activity.home()
        Screens.find(activity.root!!, "Film").performClick()
        assertNull(activity.engine)
        assertTrue(Screens.texts(activity.root!!).contains(activity.getString(R.string.account)))
    }

    companion object {
        /** [seconds] of silence as 8 kHz mono 16-bit PCM in a WAV file. */
        fun wav(seconds: Int): ByteArray {
            // 8,000 samples a second at 2 bytes each; 20 s gives 320,000 data bytes after the
            // 44-byte header.
            val data = 8_000 * 2 * seconds
            return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
                // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
                // data.
                put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16)
                // PCM format 1, one channel, 8,000 Hz, 16,000 bytes a second, 2-byte frames and 16
                // bits per sample.
                putShort(1); putShort(1); putInt(8_000); putInt(16_000); putShort(2); putShort(16)
                put("data".toByteArray()); putInt(data)
            }.array()
        }
    }
}
