/*
 * Builds three tool screens on MainActivity: a diagnostics export and clear, a network speed test,
 * and a contact request form. Each function opens a panel, adds a note and then views whose button
 * callbacks do the work. Long-running work is launched in the activity's lifecycleScope. The speed
 * test ties its job to the result text, so detaching that view cancels the job. The contact form
 * shares one mutable flag between its click handler and contactFormSend, and that flag refuses a
 * second send while one is running.
 */
package com.dalletor.iptv

import android.graphics.Color
import android.net.ConnectivityManager
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Diagnostics: export the report to a picked file, or clear it. */
fun MainActivity.diagnosticsMenu() {
    val screen = panel(t(R.string.diagnostics_title))
    screen.addView(TvUi.text(this, t(R.string.diagnostics_note), 14f).apply { setPadding(0, 0, 0, TvUi.dp(context, 12)) })
    screen.addView(btn(t(R.string.diagnostics_export)) {
        // The create picker suggests this file name and gets the error string to use if it fails;
        // the export runs as a coroutine in lifecycleScope once a uri arrives.
        pickers.pick(this, pickers.create, "dalletor-diagnostics.txt", R.string.diagnostics_export_failed) { uri ->
            lifecycleScope.launch { exportDiagnostics(uri) }
        }
    })
    screen.addView(btn(t(R.string.diagnostics_clear)) {
        // Clearing needs a confirmation: only the positive button calls Diagnostics.clear, while
        // the negative button has a null listener and just closes the dialog.
        AlertDialog.Builder(this).setMessage(t(R.string.diagnostics_clear_confirm))
            .setPositiveButton(t(R.string.diagnostics_clear)) { _, _ -> Diagnostics.clear(this) }
            .setNegativeButton(t(R.string.cancel), null).show()
    })
}

/** The speed test: download speed, latency and jitter against the test server; leaving the screen stops it. */
fun MainActivity.speedTest() {
    val screen = panel(t(R.string.speed_test))
    screen.addView(TvUi.text(this, t(R.string.speed_notice), 14f).apply { setPadding(0, 0, 0, TvUi.dp(context, 12)) })
    // The bar runs from 0 to 100, so runSpeedTest must report progress on that scale.
    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    val result = TvUi.text(this, "", 16f)
    // The click lambda refers to the button itself, which is not assigned until btn returns, so it
    // is declared lateinit; the cast expects btn to return a Button.
    lateinit var start: Button
    start = btn(t(R.string.speed_start)) {
        // Disabling the button on the first tap keeps a second test from starting in parallel;
        // runSpeedTest gets the button to handle it afterwards.
        start.isEnabled = false
        val job = lifecycleScope.launch { runSpeedTest(NetworkSpeedTest(this@speedTest), result, start, progress) }
        // When the result text leaves the window, for example because another screen replaces this
        // panel, the running test job is cancelled.
        result.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}
            override fun onViewDetachedFromWindow(view: View) = job.cancel()
        })
    } as Button
    screen.addView(start)
    screen.addView(progress)
    screen.addView(result)
}

/** The contact and content request form; the service only gets a request whose fields are all filled in. */
fun MainActivity.contactForm() {
    val screen = panel(t(R.string.request_title))
    screen.addView(TvUi.text(this, t(R.string.request_provider), 18f, true))
    screen.addView(TvUi.text(this, t(R.string.request_note), 14f).apply { setPadding(0, 0, 0, TvUi.dp(context, 12)) })
    val name = TvFormUi.input(this, t(R.string.name))
    val email = TvFormUi.input(this, t(R.string.your_email)).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }
    val message = TvFormUi.input(this, t(R.string.your_message)).apply {
        isSingleLine = false; minLines = 3; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    }
    TvFormUi.labeled(screen, t(R.string.name), name)
    TvFormUi.labeled(screen, t(R.string.your_email), email)
    TvFormUi.labeled(screen, t(R.string.your_message), message)
    val consent = CheckBox(this).apply { text = t(R.string.contact_consent); setTextColor(Color.WHITE) }
    screen.addView(consent)
    val feedback = TvUi.text(this, "", 14f)
    // This BooleanRef is a mutable flag shared by the click lambda and contactFormSend, which
    // receives it.
    val sending = Ref.BooleanRef()
    screen.addView(btn(t(R.string.send_request)) {
        // Taps that arrive while a request is being sent are ignored.
        if (sending.element) return@btn
        val filled = listOf(name, message).all { it.text.isNotBlank() } && Patterns.EMAIL_ADDRESS.matcher(email.text.trim()).matches()
        when {
            // Validation is checked before connectivity, so an offline user with an incomplete
            // form sees the validation message first.
            !filled || !consent.isChecked -> feedback.text = t(R.string.request_validation)
            // If getSystemService returns null, the safe call also yields null, and the form
            // reports that requests are unavailable.
            getSystemService(ConnectivityManager::class.java)?.activeNetwork == null -> feedback.text = t(R.string.requests_unavailable)
            else -> {
                // The flag is set before the coroutine launches, so a tap that arrives while the
                // send is starting is already refused.
                sending.element = true
                feedback.text = t(R.string.sending_request)
                lifecycleScope.launch { contactFormSend(name, email, message, feedback, consent, sending) }
            }
        }
    })
    screen.addView(feedback)
}
