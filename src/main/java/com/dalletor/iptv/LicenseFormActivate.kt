/*
 * Activates a licence key and shows its status; the form is always re-rendered and busy cleared,
 * even when activation throws.
 */
package com.dalletor.iptv

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.licenseFormActivate(
    input: String,
    label: TextView,
    changing: Ref.BooleanRef,
    key: EditText,
    screen: LinearLayout,
    busy: Ref.BooleanRef,
    activate: Button,
    change: Button,
    qr: Button,
    refresh: Button,
) {
    try {
        val activation = licenses.activate(input)
        label.text = t(R.string.license_status, licenseMessage(activation.code))
        if (activation.active) {
            changing.element = false; key.text.clear()
            // Goes home only if this form is still root and the activity is in the foreground and
            // not finishing.
            if (root == screen && foreground && !isFinishing) {
                home(); status(t(R.string.licence_active))
            }
        } else if (activation.code.startsWith("PLAYLIST_USERNAME_")) {
            changing.element = false; key.text.clear()
        }
    } finally {
        busy.element = false
        licenseFormRender(screen, changing, busy, key, qr, activate, change, refresh)
        if (root == screen && !activate.isEnabled) change.requestFocus()
    }
}
