/*
 * Builds the account screen and keeps its four buttons in step with the licence state. licenseForm
 * lays out the views and creates two shared flags: changing, for key entry being reopened, and
 * busy, for a check or activation in progress. It hands both flags to one click listener, to
 * licenseFormRender and to the coroutine that awaits the opening refresh. Every flag change is
 * followed by licenseFormRender, which recomputes all enabled states and labels from
 * licenses.current(). confirmClick drops clicks while busy. The remaining functions map status
 * codes to text, show the start-up trial dialog and gate playback on the licence.
 */
package com.dalletor.iptv

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * A tag lets confirmClick find the status label again with findViewWithTag instead of receiving it
 * as a parameter.
 */
private const val STATUS_TAG = "license_status"

/** The account screen: licence status, key entry and activation, phone entry, plans and contact. */
fun MainActivity.licenseForm() {
    val screen = panel(t(R.string.account))
    val status = licenses.current()
    val label = TvUi.text(this, t(R.string.license_status, licenseMessage(status.code))).apply { tag = STATUS_TAG }
    screen.addView(label)
    // The days-left line appears only for an active licence whose plan is exactly "trial", the
    // same test licenseFormRender and showTrialNotice use.
    if (status.active && status.license?.plan == "trial") screen.addView(TvUi.text(this, t(R.string.trial_remaining, licenses.trialDaysLeft())))
    val key = TvFormUi.input(this, t(R.string.licence_key))
    TvFormUi.labeled(screen, t(R.string.licence_key), key)
    // btn gets an empty action because the shared listener handles the clicks; the cast is needed
    // because btn returns View, and the button joins the screen in creation order.
    fun button(id: Int) = (btn(t(id)) {} as Button).also(screen::addView)
    val activate = button(R.string.activate_license)
    val qr = button(R.string.license_qr)
    val change = button(R.string.license_change)
    val refresh = button(R.string.license_refresh)
    val changing = Ref.BooleanRef()
    // busy starts true, so the first render shows the checking label and disables refresh, and
    // confirmClick ignores clicks until the opening refresh is processed.
    val busy = Ref.BooleanRef().apply { element = true }
    // All four buttons share this one listener, which holds the same flag objects that the render
    // and refresh code mutate.
    val listener = MainActivityClickListener(changing, key, this, screen, busy, activate, change, qr, refresh)
    listOf(activate, qr, change, refresh).forEach { it.setOnClickListener(listener) }
    screen.addView(TvUi.text(this, t(R.string.license_plans), 18f, true))
    screen.addView(TvUi.text(this, t(R.string.license_usage_notice)))
    screen.addView(btn(t(R.string.license_contact)) { contactForm() })
    // Rendering once synchronously sets the buttons from the initial flags before either coroutine
    // runs.
    licenseFormRender(screen, changing, busy, key, qr, activate, change, refresh)
    // Opening the form refreshes the licence; the form shows the result once it is back.
    val pending = lifecycleScope.launch { licenses.refresh() }
    // The pending refresh Job goes along with the label, flags and buttons, so this coroutine can
    // follow that refresh and update the form.
    lifecycleScope.launch { refreshLicenseStatus(pending, busy, screen, label, changing, key, qr, activate, change, refresh) }
}

/**
 * Idempotent: every enabled state and label depends only on the current status and the two flags,
 * so it is safe to call after any change.
 */
fun MainActivity.licenseFormRender(
    screen: LinearLayout, changing: Ref.BooleanRef, busy: Ref.BooleanRef, key: EditText,
    qr: Button, activate: Button, change: Button, refresh: Button,
) {
    val status = licenses.current()
    val state = LicenseActivationUiPolicy.state(status.active, status.license?.plan == "trial", changing.element, busy.element)
    // The QR button shares the key field's state, so a phone entry cannot fill a field that is
    // locked.
    key.isEnabled = state.entryEnabled; qr.isEnabled = state.entryEnabled
    activate.isEnabled = state.submitEnabled; change.isEnabled = state.changeEnabled; refresh.isEnabled = !busy.element
    // Order matters: busy wins over activated, so a running check always shows the checking label.
    activate.text = t(when {
        busy.element -> R.string.license_checking_button
        state.activated -> R.string.license_activated_button
        else -> R.string.activate_license
    })
    refresh.text = t(if (status.active) R.string.license_refresh else R.string.license_recheck)
}

/** The text for a status code of LicenseClient or LicenseVerifier. */
fun MainActivity.licenseMessage(code: String): String = t(when (code) {
    "ACTIVE" -> R.string.licence_active
    "SERVICE_UNAVAILABLE", "NEEDS_CONNECTION" -> R.string.license_connection
    "INVALID_LICENSE", "INVALID_TOKEN", "REVOKED" -> R.string.license_invalid
    "PLAYLIST_USERNAME_REQUIRED" -> R.string.license_playlist_required
    "PLAYLIST_USERNAME_MISMATCH" -> R.string.license_playlist_mismatch
    "CHECK_CLOCK" -> R.string.license_clock
    "UPDATE_EXPIRED" -> R.string.license_updates_expired
    "TRIAL_EXPIRED" -> R.string.trial_expired
    "EXPIRED" -> R.string.license_expired
    "DEVICE_LIMIT" -> R.string.license_device_limit
    "RATE_LIMITED" -> R.string.activation_failed
    "INVALID_INPUT" -> R.string.phone_license_required
    else -> R.string.licence_not_set // NOT_ACTIVATED, DEVICE_UNLINKED
})

/** At start: the trial's welcome and days left, or that it ended (the licence form is then behind). */
fun MainActivity.showTrialNotice() {
    // Shown only for an active trial or an expired one; other licence states return silently.
    val status = licenses.current()
    val expired = status.code == "TRIAL_EXPIRED"
    // Parsed as isFinishing || (!expired && !activeTrial), so a finishing activity never gets the
    // dialog.
    if (isFinishing || !expired && !(status.active && status.license?.plan == "trial")) return
    // The welcome text appears once: the first non-expired showing sets trial_welcomed, and later
    // showings only give the days left.
    val welcome = !expired && !prefs.getBoolean("trial_welcomed", false)
    if (welcome) prefs.edit().putBoolean("trial_welcomed", true).apply()
    val message = if (expired) t(R.string.trial_expired)
    else (if (welcome) t(R.string.trial_welcome) + "\n" else "") + t(R.string.trial_remaining, licenses.trialDaysLeft())
    val notice = AlertDialog.Builder(this).setTitle(t(R.string.trial_title)).setMessage(message)
    // With a null listener the expired dialog's button only dismisses it; the active trial also
    // gets a neutral button that opens licenseForm.
    if (expired) notice.setPositiveButton(t(R.string.activate), null)
    else notice.setPositiveButton(t(R.string.trial_continue), null).setNeutralButton(t(R.string.activate_license)) { _, _ -> licenseForm() }
    notice.show()
}

/** Playback needs an active licence that allows the channel's source. */
fun MainActivity.playbackAllowed(channel: MainActivity.Channel): Boolean {
    val status = licenses.current()
    // Recordings skip the source check, but they still need an active licence.
    return status.active && (channel.isRecording || licenses.sourceAllowed(channel.sourceId, status))
}

/** The licence form's buttons (MainActivityClickListener): activate, change key, refresh, phone entry. */
internal fun MainActivity.confirmClick(
    changing: Ref.BooleanRef, key: EditText, screen: LinearLayout, busy: Ref.BooleanRef,
    activate: Button, change: Button, qr: Button, refresh: Button, clicked: View,
) {
    // Dropping clicks while busy keeps a second activation or refresh from starting before the
    // first one ends.
    if (busy.element) return
    val label = screen.findViewWithTag<TextView>(STATUS_TAG)
    when (clicked) {
        activate -> {
            // busy is set and the form re-rendered before the launch, so the buttons lock at once
            // rather than when the coroutine first runs.
            busy.element = true; licenseFormRender(screen, changing, busy, key, qr, activate, change, refresh)
            lifecycleScope.launch { licenseFormActivate(key.text.toString(), label, changing, key, screen, busy, activate, change, qr, refresh) }
        }
        refresh -> {
            busy.element = true; licenseFormRender(screen, changing, busy, key, qr, activate, change, refresh)
            lifecycleScope.launch { loadLicenseStatus(label, busy, screen, changing, key, qr, activate, change, refresh) }
        }
        // Changing the key starts no background work; it only unlocks entry through the render and
        // moves focus to the field.
        change -> { changing.element = true; licenseFormRender(screen, changing, busy, key, qr, activate, change, refresh); key.requestFocus() }
        // Phone entry leaves busy alone; it only fills the field, and activation still needs a
        // press of activate.
        qr -> licensePhoneEntry(key, activate)
    }
}

/** The key from a phone: PhoneInputServer serves a licence page on this device's network address, as phoneEntry does. */
private fun MainActivity.licensePhoneEntry(key: EditText, activate: Button) {
    phoneEntry("license") { data ->
        key.setText(data.optString("license_key")); activate.requestFocus()
        status(t(R.string.license_received))
    }
}
