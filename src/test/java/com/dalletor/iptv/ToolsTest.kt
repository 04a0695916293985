/*
 * Tests the diagnostics export and clearing, the speed test and the contact form through their
 * screens. The export helper clicks export, takes the create-document intent that the activity
 * started, and answers it with a file Uri, so the app writes into a file the test can read. The
 * speed test runs against a runner whose clock moves 200 ms per call, which makes the reported
 * rate fixed. The contact test sends one filled request, reads the desk's received messages, then
 * checks that a blank message is refused without another arriving.
 */
package com.dalletor.iptv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.appcompat.app.AlertDialog
import android.view.View
import com.dalletor.iptv.Vendor.click
import com.dalletor.iptv.Vendor.open
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicLong

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ToolsTest {
    /** Exports through the create-document picker, answered with [file]. */
    private fun MainActivity.export(screen: View, file: File) {
        // Clears old toasts so that the wait below matches this export's toast and not an earlier
        // one.
        ShadowToast.reset()
        screen.click(R.string.diagnostics_export)
        // Under Robolectric the picker is only recorded, not shown; its result is fed back by hand
        // below.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Screens.await { ShadowToast.getTextOfLatestToast() == getString(R.string.diagnostics_exported) }
    }

    @Test
    fun anExportHoldsTheRecordedEventsAndClearingEmptiesTheLog() {
        val activity = Vendor.start()
        // Records a marker event so that the export has a known line to look for.
        Diagnostics.record(activity, "tools_test_marker")
        val screen = activity.open { diagnosticsMenu() }
        val first = File(activity.cacheDir, "first.txt").also { activity.export(screen, it) }
        assertTrue(first.readText().contains("\"event\":\"tools_test_marker\""))
        screen.click(R.string.diagnostics_clear)
        val confirm = Vendor.dialog(activity.getString(R.string.diagnostics_clear_confirm))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the dialog to close, so the clear has run before the second export.
        Screens.await { !confirm.isShowing }
        val second = File(activity.cacheDir, "second.txt").also { activity.export(screen, it) }
        assertFalse(second.readText().contains("tools_test_marker"))
    }

    @Test
    fun theSpeedTestReportsASpeedFromTheBytesItGot() {
        val activity = Vendor.start()
        val screen = activity.open { speedTest() }
        val views = Screens.all(screen)
        val start = Screens.find(screen, activity.getString(R.string.speed_start)) as Button
        // The last TextView on the screen is taken as the result line.
        val result = views.filterIsInstance<TextView>().last()
        // The screen's job against the stand-in, timed by a clock on which every transfer takes 200 ms.
        val clock = AtomicLong()
        // Called once per transfer, the lambda moves the clock on by 200,000,000 ns, which is 200
        // ms.
        val runner = NetworkSpeedTest(OkHttpClient(), "https://speed.cloudflare.com/__down") { clock.addAndGet(200_000_000L) }
        // Runs on the activity's scope; Vendor.ticking moves the main looper on until the result
        // text appears.
        activity.lifecycleScope.launch { activity.runSpeedTest(runner, result, start, views.filterIsInstance<ProgressBar>().single()) }
        Vendor.ticking { result.text.startsWith("Download") }
        // Warm-up and latency probes aside, 3 x 1, 3 x 4, 3 x 16 and 1 x 32 MB arrived: the 90th
        // percentile of their rates is 704 Mbit/s, the total 95.25 MB.
        assertEquals(activity.getString(R.string.speed_result, 704.0, 200.0, 0.0, 95.25), result.text.toString())
    }

    @Test
    fun aFilledRequestIsAcceptedAndOneWithoutMessageIsRefusedBeforeSending() {
        val activity = Vendor.start()
        val form = activity.open { contactForm() }
        val fields = Screens.all(form).filterIsInstance<EditText>()
        val consent = Screens.all(form).filterIsInstance<CheckBox>().single()
        // The form's fields are taken by position: name, email, message.
        fun fill(message: String) {
            fields[0].setText("Test User"); fields[1].setText("user@example.org"); fields[2].setText(message); consent.isChecked = true
        }
        // nanoTime makes the message unique, so finding it among the desk's messages shows that
        // this run sent it.
        val text = "Please add channel ${System.nanoTime()}"
        fill(text)
        form.click(R.string.send_request)
        Screens.await { activity.getString(R.string.request_received) in Screens.texts(form) }
        fun received(): List<String> = Vendor.desk("contact").getJSONArray("messages")
            .let { list: JSONArray -> List(list.length()) { list.getJSONObject(it).getString("message") } }
        assertTrue(text in received())
        val before = received().size
        // A blank message fails validation on the form itself, and the desk's count stays the
        // same.
        fill(" ")
        form.click(R.string.send_request)
        assertTrue(activity.getString(R.string.request_validation) in Screens.texts(form))
        assertEquals(before, received().size)
    }
}
