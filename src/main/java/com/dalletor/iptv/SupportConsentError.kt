/*
 * An error callback that dismisses the consent dialog on the UI thread for any error, including
 * null.
 */
package com.dalletor.iptv

import androidx.appcompat.app.AlertDialog

internal class SupportConsentError(
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        activity.runOnUiThread(SupportConsentDismiss(dialog))
    }
}
