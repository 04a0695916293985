/*
 * Tests CompatPlaybackActivity as MainActivity starts it through its compatPlayback launcher. The
 * compat helper captures the launched intent, builds the activity from it under Robolectric and
 * runs the test's steps. It then waits until the activity is finishing and passes the result back
 * to MainActivity, whose callback records history. The libvlc player is reached by reflection on
 * the private "player" field. The tests cover a position reported back and saved, an attached
 * subtitle file surviving pause and play, a refused licence, and PlaybackEndPolicy's choices.
 */
package com.dalletor.iptv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.dalletor.iptv.MainActivity.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import java.io.File
import java.util.concurrent.TimeUnit

/** CompatPlaybackActivity launched through MainActivity's launcher with a film's extras, its result handed back. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class CompatPlaybackTest {
    /**
     * The film is a VOD item with a resume key; its identity() is compared with the saved history
     * entry.
     */
    private val film = Channel("Film", "http://127.0.0.1:9/film.mkv", sourceId = "s1", vod = true, resumeKey = "s1:film")

    /**
     * setup() runs the activity through to resumed, and the wait for catalogueReady keeps tests
     * from racing the catalogue load.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screens.await { it.catalogueReady.isCompleted } }

    /** Launches [intent] as MainActivity does, runs the activity until [done], and hands its result back. */
    private fun compat(main: MainActivity, intent: Intent, done: (CompatPlaybackActivity) -> Unit): Intent {
        main.compatPlayback.launch(intent)
        val request = shadowOf(main).nextStartedActivityForResult
        // The launcher must target CompatPlaybackActivity by class name.
        assertEquals(CompatPlaybackActivity::class.java.name, request.intent.component?.className)
        val activity = Robolectric.buildActivity(CompatPlaybackActivity::class.java, request.intent).setup().get()
        done(activity)
        // The activity must reach finishing, either through the back press in done or, as in the
        // licence test, on its own.
        Screens.await { activity.isFinishing }
        // Passing the shadow's result code and intent to main runs MainActivity's launcher
        // callback as the system would.
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        return shadowOf(activity).resultIntent
    }

    /** The activity's libvlc player (the stand-in). */
    private fun vlc(activity: CompatPlaybackActivity) =
        CompatPlaybackActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(activity) as MediaPlayer

    @Test
    fun filmPlaysThroughTheStandInAndHandsItsPositionBack() {
        val main = main()
        // Behind the activity's own licence re-check, as PlayTest starts behind play()'s gate; the next test keeps it.
        val result = compat(main, main.compatIntent(film, 2_000).putExtra("licensed", false)) { activity ->
            val vlc = vlc(activity)
            // A length of 60,000 ms makes the saved progress report a duration of 60,000.
            vlc.length = 60_000
            // Starting at 2,000 ms and idling 3 seconds brings the player to about 2,000 + 3,000 =
            // 5,000 ms, hence the 5,000..5,100 range.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            assertTrue(vlc.isPlaying && vlc.time in 5_000..5_100)
            assertTrue(Screens.texts(activity.window.decorView).contains("Film"))
            activity.onBackPressedDispatcher.onBackPressed()
        }
        // The result carries a reason of "BACK" and the position reached.
        assertEquals("BACK", result.getStringExtra("return_reason"))
        val position = result.getLongExtra("position", 0)
        assertTrue(position in 5_000..5_100)
        // The newest history entry is this film, with the reported position and the 60,000 ms
        // length.
        val (saved, progress) = main.history().first()
        assertEquals(film.identity(), saved.identity())
        assertEquals(WatchProgress(position, 60_000), progress)
    }

    @Test
    fun aPickedSubtitleFileIsShownAndStaysOneTrackAcrossPauses() {
        val main = main()
        compat(main, main.compatIntent(film, 0).putExtra("licensed", false)) { activity ->
            val vlc = vlc(activity)
            // One embedded text track (id 0, "fr") is added first, so the attached file becomes
            // the second subtitle track.
            vlc.media!!.tracks += IMedia.Track(IMedia.Track.Type.Text, 0, "fr")
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            val srt = File(activity.cacheDir, "film.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n") }
            Screens.find(activity.window.decorView, activity.getString(R.string.player_more)).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(srt)))
            // This waits until the player lists two subtitle tracks, the embedded one and the
            // file.
            Screens.await { vlc.spuTracks!!.size == 2 }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(1, vlc.spuTrack)
            // Pause and play again: the player keeps the one attached file.
            val play = Screens.find(activity.window.decorView, activity.getString(androidx.media3.ui.R.string.exo_controls_pause_description))
            play.performClick(); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            play.performClick(); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(listOf(0, 1), vlc.spuTracks!!.map { it.id })
            assertEquals(1, vlc.spuTrack)
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    @Test
    fun refusedLicenceReturnsAndOpensTheLicenceForm() {
        val main = main()
        // Without the "licensed" extra, the activity's own licence check refuses here, and the
        // activity finishes by itself; the position of 2,000 is saved unchanged and main shows the
        // account screen.
        val result = compat(main, main.compatIntent(film, 2_000)) {}
        assertEquals("LICENSE_REQUIRED", result.getStringExtra("return_reason"))
        assertEquals(2_000L, main.history().first().second.position)
        assertTrue(Screens.texts(main.root!!).contains(main.getString(R.string.account)))
    }

    @Test
    fun endOfStreamWaitsForASeekRecoversEarlyOrFinishes() {
        // Four cases. Equal values while scrubbing wait for a seek. 1,200,000 against 5,400,000
        // without scrubbing recovers. 5,390,000, which is 10,000 short of 5,400,000, finishes. A
        // second value of 0 finishes.
        assertEquals(PlaybackEndPolicy.Action.WAIT_FOR_SEEK, PlaybackEndPolicy.action(5_400_000, 5_400_000, scrubbing = true))
        assertEquals(PlaybackEndPolicy.Action.RECOVER, PlaybackEndPolicy.action(1_200_000, 5_400_000, scrubbing = false))
        assertEquals(PlaybackEndPolicy.Action.FINISH, PlaybackEndPolicy.action(5_390_000, 5_400_000, scrubbing = false))
        assertEquals(PlaybackEndPolicy.Action.FINISH, PlaybackEndPolicy.action(1_200_000, 0, scrubbing = false))
    }
}
