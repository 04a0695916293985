/*
 * Submits a parental PIN on the IO dispatcher: create mode stores it and counts as OK, otherwise
 * it is verified. On OK the session is authorized, the keyboard hidden, the dialog dismissed and
 * done called, after a saved confirmation when creating. Other results clear both fields and show
 * a wait, wrong or failed message. The finally block re-enables the submit button, and also the
 * fields if this dialog is still current.
 */
package com.dalletor.iptv

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.submitPin(
    dialog: AlertDialog,
    first: EditText,
    create: Boolean,
    done: () -> Unit,
    second: EditText?,
    info: TextView,
    submit: Button,
    value: String
) {
    try {
        val result = withContext(Dispatchers.IO) {
            if (create) { parental.setPin(value); ParentalControl.Result.OK } else parental.verify(value)
        }
        // The result is dropped when the activity left the foreground or a different dialog
        // replaced this one.
        if (!foreground || parentalDialog !== dialog) return
        if (result == ParentalControl.Result.OK) {
            ParentalSession.authorize()
            val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.hideSoftInputFromWindow(first.windowToken, 0)
            dialog.dismiss()
            if (create) pinSavedConfirmation(done) else done()
            return
        }
        first.text.clear(); second?.text?.clear()
        info.text = t(when (result) {
            ParentalControl.Result.WAIT -> R.string.pin_wait
            ParentalControl.Result.WRONG -> R.string.pin_wrong
            else -> R.string.pin_failed
        })
        first.requestFocus()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is never shown as a PIN failure.
        throw e
    } catch (_: Exception) {
        if (!foreground) return
        info.text = t(R.string.pin_failed)
        return
    } finally {
        // Re-enable input whatever the outcome
        submit.isEnabled = true
        if (parentalDialog === dialog) {
            first.isEnabled = true
            second?.isEnabled = true
            first.requestFocus()
        }
    }
}
