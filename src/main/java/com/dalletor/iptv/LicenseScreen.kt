package com.dalletor.iptv

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** The account screen: licence status, key entry and activation. */
fun MainActivity.licenseForm() {
    val screen = panel(t(R.string.account))
    screen.addView(TvUi.text(this, t(R.string.license_status, licenseMessage(licenses.current().code))))
}

fun MainActivity.licenseFormRender(
    screen: LinearLayout, changing: Ref.BooleanRef, busy: Ref.BooleanRef, key: EditText,
    qr: Button, activate: Button, change: Button, refresh: Button,
) {
    val status = licenses.current()
    val state = LicenseActivationUiPolicy.state(status.active, status.license?.plan == "trial", changing.element, busy.element)
    key.isEnabled = state.entryEnabled; qr.isEnabled = state.entryEnabled
    activate.isEnabled = state.submitEnabled; change.isEnabled = state.changeEnabled; refresh.isEnabled = !busy.element
}

/** The text for a status code of LicenseClient or LicenseVerifier. */
fun MainActivity.licenseMessage(code: String): String = t(when (code) {
    "ACTIVE" -> R.string.licence_active
    else -> R.string.licence_not_set
})

fun MainActivity.showTrialNotice() {}

/** Playback needs an active licence that allows the channel's source. */
fun MainActivity.playbackAllowed(channel: MainActivity.Channel): Boolean {
    val status = licenses.current()
    return status.active && (channel.isRecording || licenses.sourceAllowed(channel.sourceId, status))
}

internal fun MainActivity.confirmClick(
    phone: Ref.BooleanRef, fullName: EditText, create: LinearLayout, password: Ref.BooleanRef,
    unlock: Button, update: Button, close: Button, cancel: Button, clicked: View,
) {}
