/*
 * Collects the trimmed form fields into a JSON body, submits it on the IO dispatcher and shows the
 * outcome in the feedback view; the caller's sending flag is cleared however the attempt ends.
 */
package com.dalletor.iptv

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.contactFormSend(
    name: EditText,
    email: EditText,
    message: EditText,
    feedback: TextView,
    consent: CheckBox,
    sending: Ref.BooleanRef
) {
    try {
        val body = JSONObject()
            .put("name", name.text.toString().trim())
            .put("email", email.text.toString().trim())
            .put("message", message.text.toString().trim())
            .put("consent", true)
            .put("website", "")
            .toString()
        val ok = withContext(Dispatchers.IO) { ContactSubmitAction(body, this@contactFormSend)() }
        feedback.text = t(if (ok) R.string.request_received else R.string.request_unconfirmed)
        if (ok) {
            // Fields are cleared only on a confirmed submission, so an unconfirmed one can be
            // retried without retyping.
            name.setText(""); email.setText(""); message.setText(""); consent.isChecked = false
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a connection error.
        throw error
    } catch (_: Exception) {
        feedback.text = t(R.string.request_connection)
    } finally {
        sending.element = false
    }
}
