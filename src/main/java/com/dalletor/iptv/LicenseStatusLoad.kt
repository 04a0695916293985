/*
 * Initializes the entitlement, writes its status code as text into the label, then redraws the
 * license form.
 */
package com.dalletor.iptv

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.loadLicenseStatus(
    label: TextView,
    busy: Ref.BooleanRef,
    screen: LinearLayout,
    changing: Ref.BooleanRef,
    key: EditText,
    qr: Button,
    activate: Button,
    change: Button,
    refresh: Button,
) {
    try {
        val result = licenses.initializeEntitlement(true)
        label.text = t(
            R.string.license_status,
            licenseMessage(result.code),
        )
    } finally {
        // In finally, so busy clears and the form redraws even if initialization throws; the
        // exception still propagates.
        busy.element = false
        licenseFormRender(screen, changing, busy, key, qr, activate, change, refresh)
    }
}
