/*
 * Sends a prebuilt JSON payload to the contact endpoint using the client that
 * TrustedServiceClient.get returns for the activity, and reports the outcome as a boolean.
 */
package com.dalletor.iptv

import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ContactSubmitAction(
    private val payload: String,
    private val activity: MainActivity,
) : suspend () -> Boolean {
    // Posts the contact payload; true only when the service answers with "accepted".
    override suspend fun invoke(): Boolean {
        val request = Request.Builder()
            .url("https://service.example/contact.php")
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        // execute() blocks the calling thread, and use closes the response. A missing body reads
        // as false, while network or JSON parse errors propagate to the caller.
        return TrustedServiceClient.get(activity).newCall(request).execute().use { response ->
            response.isSuccessful && JSONObject(response.body?.string() ?: "{}").optBoolean("accepted")
        }
    }
}
