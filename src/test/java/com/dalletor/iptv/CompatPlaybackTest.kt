package com.dalletor.iptv

import android.content.Intent
import com.dalletor.iptv.MainActivity.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.videolan.libvlc.MediaPlayer
import java.util.concurrent.TimeUnit

/** CompatPlaybackActivity launched through MainActivity's launcher with a film's extras, its result handed back. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class CompatPlaybackTest {
    private val film = Channel("Film", "http://127.0.0.1:9/film.mkv", sourceId = "s1", vod = true, resumeKey = "s1:film")

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screens.await { it.catalogueReady.isCompleted } }

    /** Launches [intent] as MainActivity does, runs the activity until [done], and hands its result back. */
    private fun compat(main: MainActivity, intent: Intent, done: (CompatPlaybackActivity) -> Unit): Intent {
        main.compatPlayback.launch(intent)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(CompatPlaybackActivity::class.java.name, request.intent.component?.className)
        val activity = Robolectric.buildActivity(CompatPlaybackActivity::class.java, request.intent).setup().get()
        done(activity)
        Screens.await { activity.isFinishing }
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun filmPlaysThroughTheStandInAndHandsItsPositionBack() {
        val main = main()
        // Behind the activity's own licence re-check, as PlayTest starts behind play()'s gate; the next test keeps it.
        val result = compat(main, main.compatIntent(film, 2_000).putExtra("licensed", false)) { activity ->
            val vlc = CompatPlaybackActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(activity) as MediaPlayer
            vlc.length = 60_000
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            assertTrue(vlc.isPlaying && vlc.time in 5_000..5_100)
            assertTrue(Screens.texts(activity.window.decorView).contains("Film"))
            activity.onBackPressedDispatcher.onBackPressed()
        }
        assertEquals("BACK", result.getStringExtra("return_reason"))
        val position = result.getLongExtra("position", 0)
        assertTrue(position in 5_000..5_100)
        val (saved, progress) = main.history().first()
        assertEquals(film.identity(), saved.identity())
        assertEquals(WatchProgress(position, 60_000), progress)
    }

    @Test
    fun refusedLicenceReturnsAndOpensTheLicenceForm() {
        val main = main()
        val result = compat(main, main.compatIntent(film, 2_000)) {}
        assertEquals("LICENSE_REQUIRED", result.getStringExtra("return_reason"))
        assertEquals(2_000L, main.history().first().second.position)
        assertTrue(Screens.texts(main.root!!).contains(main.getString(R.string.account)))
    }

    @Test
    fun endOfStreamWaitsForASeekRecoversEarlyOrFinishes() {
        assertEquals(PlaybackEndPolicy.Action.WAIT_FOR_SEEK, PlaybackEndPolicy.action(5_400_000, 5_400_000, scrubbing = true))
        assertEquals(PlaybackEndPolicy.Action.RECOVER, PlaybackEndPolicy.action(1_200_000, 5_400_000, scrubbing = false))
        assertEquals(PlaybackEndPolicy.Action.FINISH, PlaybackEndPolicy.action(5_390_000, 5_400_000, scrubbing = false))
        assertEquals(PlaybackEndPolicy.Action.FINISH, PlaybackEndPolicy.action(1_200_000, 0, scrubbing = false))
    }
}
