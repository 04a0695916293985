/*
 * Talks to a support service over HTTPS: create opens a session from a device hash and the app
 * version, and poll, confirm, ack and close each reuse that session. Every call posts a JSON body
 * to an action-specific URL on the IO dispatcher and returns the parsed JSON reply. A reply that
 * is too large or has an unsuccessful status throws instead of returning.
 */
package com.dalletor.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class RemoteSupportClient(context: Context) {
    private val client = TrustedServiceClient.get(context)
    data class Session(val id: Long, val code: String, val secret: String, val expires: Long)

    /**
     * The returned Session keeps the secret, which every later call sends as a header, and the
     * session id, which is added to the body.
     */
    suspend fun create(device: String) = request("create", payload = JSONObject().put("device_hash", device).put("app_version", BuildConfig.VERSION_NAME)).let {
        Session(it.getLong("session_id"), it.getString("code"), it.getString("secret"), it.getLong("expires_at"))
    }
    suspend fun poll(session: Session) = request("poll", session)
    suspend fun confirm(session: Session, accept: Boolean) = request("confirm", session, JSONObject().put("accept", accept))
    suspend fun ack(session: Session, id: Long, result: JSONObject) = request("ack", session, JSONObject().put("command_id", id).put("result", result))
    suspend fun close(session: Session) = request("close", session)

    /**
     * Checks for cancellation before the blocking call and again after reading, so a coroutine
     * cancelled at either point gets an exception rather than a result. The payload object passed
     * in is mutated to add session_id.
     */
    private suspend fun request(action: String, session: Session? = null, payload: JSONObject = JSONObject()) = withContext(Dispatchers.IO) {
        ensureActive()
        session?.let { payload.put("session_id", it.id) }
        client.newCall(Request.Builder().url("https://support.example/wp-json/player/v1/support/$action").post(
            payload.toString().toRequestBody("application/json".toMediaType())).apply { session?.let { header("X-GDT-Support-Token", it.secret) } }.build()).execute()
            .use { response ->
                // Reject responses larger than the limit before reading them
                val source = checkNotNull(response.body).source()
                // Asks the source to buffer one byte past the limit, so a body longer than 65,536
                // bytes leaves the buffer over the limit and the check throws before anything is
                // parsed.
                source.request(MAX_SUPPORT_RESPONSE_BYTES + 1)
                check(source.buffer.size <= MAX_SUPPORT_RESPONSE_BYTES)
                val json = JSONObject(source.readUtf8())
                // Error bodies are parsed as JSON too, and their code field becomes the exception
                // message, or UNAVAILABLE when it is absent.
                if (!response.isSuccessful) error(json.optString("code", "UNAVAILABLE"))
                ensureActive()
                json
            }
    }
}

private const val MAX_SUPPORT_RESPONSE_BYTES = 64 * 1024L
