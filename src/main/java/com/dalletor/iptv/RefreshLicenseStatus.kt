/*
 * Waits for a pending job, clears busy, and only while this screen is still the root shows the
 * current license status and redraws the form.
 */
package com.dalletor.iptv

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal suspend fun MainActivity.refreshLicenseStatus(
    pending: Job?,
    busy: Ref.BooleanRef,
    screen: LinearLayout,
    label: TextView,
    changing: Ref.BooleanRef,
    key: EditText,
    qr: Button,
    activate: Button,
    change: Button,
    refresh: Button,
) {
    // Joining first lets the pending work finish before the status is read.
    pending?.join()
    busy.element = false
    if (this.root === screen) {
        label.text = t(
            R.string.license_status,
            licenseMessage(licenses.current().code),
        )
        licenseFormRender(screen, changing, busy, key, qr, activate, change, refresh)
    }
}
