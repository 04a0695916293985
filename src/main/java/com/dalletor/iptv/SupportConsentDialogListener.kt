/*
 * Resumes the waiting coroutine with true when any button of the dialog is clicked.
 */
package com.dalletor.iptv

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SupportConsentDialogListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // This guards against resuming twice or after cancellation.
        if (continuation.isActive) continuation.resume(true)
    }
}
