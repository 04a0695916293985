/*
 * A Runnable that dismisses the given dialog, suitable for posting to the UI thread.
 */
package com.dalletor.iptv

import androidx.appcompat.app.AlertDialog

internal class SupportConsentDismiss(
    private val dialog: AlertDialog
) : Runnable {
    override fun run() = dialog.dismiss()
}
