/*
 * Tests RecordingService as reached from the activity's record options. The first test serves 40
 * MPEG-TS packets from a local server and keeps the connection open. It goes through the folder
 * choice and the confirmation, then starts the service by hand from the intent the app sent. It
 * waits until the single recording file holds every packet, fires the notification's stop action,
 * and checks the final file name, its bytes and its listing. The second test checks that, without
 * a licence, a film with downloads allowed is neither offered for recording nor started as a
 * download.
 */
package com.dalletor.iptv

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class RecordingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity = Screens.launch()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Clicks a button of the latest dialog; its listener runs on the main looper. */
    private fun press(which: Int) { dialog().getButton(which).performClick(); ShadowLooper.idleMainLooper() }

    @Test
    fun aLiveStreamIsRecordedToLocalStorageUntilTheStopActionAndListed() {
        // A live MPEG-TS stream: 40 packets, then the connection stays open like a live channel.
        val packets = ByteArray(188 * 40) { if (it % 188 == 0) 0x47 else (it % 251).toByte() }
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/live/1.ts") { exchange ->
                exchange.responseHeaders.add("Content-Type", "video/mp2t")
                exchange.sendResponseHeaders(200, 0)
                // Holds the response open until the latch is released or 20 s pass, so the
                // recording ends only through the stop action.
                runCatching { exchange.responseBody.write(packets); exchange.responseBody.flush(); release.await(20, TimeUnit.SECONDS) }
                exchange.close()
            }
            start()
        }
        try {
            val activity = start()
            val channel = MainActivity.Channel("News 24", "http://127.0.0.1:${server.address.port}/live/1.ts")
            // The player's more menu: no folder yet, so the app asks for one, then confirms.
            activity.recordOptions(channel)
            assertEquals(app.getString(R.string.choose_folder_first), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
            press(AlertDialog.BUTTON_NEUTRAL)
            press(AlertDialog.BUTTON_POSITIVE)
            val startIntent = shadowOf(app).nextStartedService
            // Robolectric records started services without running them, so the test builds the
            // service from the captured intent.
            val service = Robolectric.buildService(RecordingService::class.java, startIntent).create().startCommand(0, 1).get()

            // The recordings folder sits under external files, or under filesDir when no external
            // files dir is returned.
            val folder = File(app.getExternalFilesDir(null) ?: app.filesDir, "recordings")
            Screens.await { folder.listFiles()?.singleOrNull()?.length() == packets.size.toLong() }
            assertTrue(RecordingService.active)
            activity.recordOptions(channel)
            assertEquals(app.getString(R.string.stop_recording_first), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())

            // The notification's stop action ends the capture and keeps the TS file under its final name.
            val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent
            // The stop intent is taken from the first action of the service's last foreground
            // notification.
            assertEquals(RecordingService.STOP, stop.action)
            service.onStartCommand(stop, 0, 2)
            Screens.await { !RecordingService.active }
            assertEquals(R.string.recording_stopped, RecordingService.status.value.id)
            val file = folder.listFiles()!!.single()
            // The expected name is the safe channel name, then eight date digits and six time
            // digits, then .ts.
            assertTrue(file.name, file.name.matches(Regex(Regex.escape(RecordingFormat.safeName("News 24")) + "-\\d{8}-\\d{6}\\.ts")))
            assertArrayEquals(packets, file.readBytes())

            activity.recordingsMenu()
            Screens.await { file.name in Screens.texts(activity.root!!) }
        } finally {
            // Releases the held response before stopping the server, even when an assertion has
            // failed.
            release.countDown()
            server.stop(0)
        }
    }

    @Test
    fun aFilmIsNeitherRecordedNorDownloadedWithoutALicence() {
        val activity = start()
        val source = PlaylistSource(name = "Home", type = "m3u", url = "http://127.0.0.1:9/list.m3u", downloadsAllowed = true)
        activity.playlistStore.save(listOf(source))
        activity.sources = activity.playlistStore.read()
        activity.recordingsMenu()
        Screens.find(activity.root!!, app.getString(R.string.use_local_storage)).performClick()
        val film = MainActivity.Channel("Film", "http://127.0.0.1:9/movie/1.mp4", sourceId = source.id, vod = true)
        activity.recordOptions(film)
        // Whatever dialog is showing, it must not be the recording confirmation.
        assertNotEquals(app.getString(R.string.record_confirm_note), ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString())
        activity.downloadMedia(film)
        // No service was started, so no download began.
        assertNull(shadowOf(app).nextStartedService)
    }
}
