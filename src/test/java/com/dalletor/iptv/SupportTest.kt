package com.dalletor.iptv

import android.app.Dialog
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Test helpers for the vendor stand-in's jobs: the app's screens and the stand-in's desk. */
object Vendor {
    private val http = OkHttpClient()

    fun start(): MainActivity = Screens.launch()

    /** Opens a screen and returns it: the start's licence check may put its form up later, so tests keep this one. */
    fun MainActivity.open(screen: MainActivity.() -> Unit): View { screen(); return root!! }

    fun View.click(id: Int) = Screens.find(this, context.getString(id)).performClick()

    /** Like Screens.await, with the main looper's clock moving on so that delays in coroutines end. */
    fun ticking(done: () -> Boolean) = Screens.await(60_000) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); done() }

    /** The showing dialog whose texts hold [text]. */
    fun dialog(text: String): AlertDialog {
        var found: Dialog? = null
        ticking { found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && text in Screens.texts(it.window!!.decorView) }; found != null }
        return found as AlertDialog
    }

    /** The desk's control routes on support.example, through the test JVM's hosts file and trust store. */
    fun desk(path: String, body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url("https://support.example/desk/$path")
            .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }.build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }
}

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SupportTest {
    /** Starts support from its screen, lets the desk connect and queue [command] (a report), and returns the code. */
    private fun MainActivity.openSession(command: JSONObject = JSONObject().put("type", "report")): String {
        val screen = with(Vendor) { open { supportMenu() }.also { it.click(R.string.support_start) } }
        Vendor.ticking { supportSession != null }
        val code = supportSession!!.code
        assertTrue(getString(R.string.support_wait, code) in Screens.texts(screen))
        Vendor.desk("connect", JSONObject().put("code", code).put("agent", "Desk Test"))
        Vendor.desk("command", JSONObject().put("code", code).put("command", command))
        return code
    }

    @Test
    fun anAllowedSessionRunsTheDesksReportAndEndsOnStop() {
        val activity = Vendor.start()
        val code = activity.openSession()
        Vendor.dialog(activity.getString(R.string.support_approve)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var results = JSONObject()
        Vendor.ticking { results = Vendor.desk("results?code=$code"); results.getJSONArray("results").length() == 1 }
        val result = results.getJSONArray("results").getJSONObject(0).getJSONObject("result")
        assertTrue(result.getBoolean("ok"))
        assertTrue(result.getString("report").contains("Last Java crash"))
        assertEquals("ACTIVE", results.getString("state"))
        // The badge stays on every screen while the session lasts.
        activity.home()
        assertNotNull(activity.supportBadge?.parent)
        val screen = with(Vendor) { activity.open { supportMenu() }.also { it.click(R.string.support_stop) } }
        Vendor.ticking { activity.supportSession == null && Vendor.desk("results?code=$code").getString("state") == "CLOSED" }
        assertTrue(activity.getString(R.string.support_closed) in Screens.texts(screen))
        assertEquals(null, activity.supportBadge)
        // Ended from the app, a session starts again.
        assertTrue(activity.openSession() != code)
    }

    @Test
    fun aCommandPastItsTimeIsAcknowledgedAsFailedAndTheSessionGoesOn() {
        val activity = Vendor.start()
        // A provider that, once held, answers the reload only when the test lets it.
        val gate = CountDownLatch(1)
        // Set and read across the test's and the server's threads.
        val held = AtomicBoolean()
        val reachedAt = AtomicLong()
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                if (held.get()) { reachedAt.set(SystemClock.uptimeMillis()); gate.await() }
                val bytes = "#EXTM3U\n#EXTINF:-1,News\nhttp://127.0.0.1/1.ts\n".toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            SourceSteps.addM3u(activity, "http://127.0.0.1:${slow.address.port}/list.m3u")
            held.set(true)
            val code = activity.openSession(JSONObject().put("type", "reload_source").put("source_id", activity.sources.single().id))
            Vendor.dialog(activity.getString(R.string.support_approve)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Vendor.ticking { reachedAt.get() > 0 && SystemClock.uptimeMillis() - reachedAt.get() > 181_000 }
            gate.countDown()
            var results = JSONObject()
            Vendor.ticking { results = Vendor.desk("results?code=$code"); results.getJSONArray("results").length() == 1 || activity.supportSession == null }
            assertEquals("COMMAND_FAILED", results.getJSONArray("results").getJSONObject(0).getJSONObject("result").getString("code"))
            assertEquals("ACTIVE", results.getString("state"))
        } finally { gate.countDown(); slow.stop(0) }
    }

    @Test
    fun aRefusedSessionClosesWithoutRunningTheCommand() {
        val activity = Vendor.start()
        val code = activity.openSession()
        Vendor.dialog(activity.getString(R.string.support_approve)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Vendor.ticking { activity.supportSession == null }
        val desk = Vendor.desk("results?code=$code")
        assertEquals("CLOSED", desk.getString("state"))
        assertEquals(false, desk.getBoolean("confirmed"))
        assertEquals(0, desk.getJSONArray("results").length())
        assertEquals(1, desk.getJSONArray("pending").length())
    }
}
