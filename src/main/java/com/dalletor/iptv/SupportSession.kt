/*
 * Runs one remote-support session for this activity. It creates a session for the device, then
 * polls every 2.5 seconds until the coroutine is cancelled, the session expires, the user
 * declines, or the server reports CLOSED. A poll may ask the user for consent or pass a command to
 * executeSupportCommand. The command's result waits in pending and is acknowledged at the top of
 * the next pass, before the next poll. The finally block clears shared activity state only while
 * it still belongs to this run, and then runs cleanup even under cancellation.
 */
package com.dalletor.iptv

import android.view.ViewGroup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Remote-support polling loop. */
internal suspend fun MainActivity.runSupportSession(): Unit {
    val client = RemoteSupportClient(this)
    var session: RemoteSupportClient.Session? = null
    var pending: Pair<Long, JSONObject>? = null
    try {
        val created = client.create(licenses.deviceHash)
        session = created
        supportSession = created
        supportText?.text = t(R.string.support_wait, created.code)
        // expires is in seconds, so milliseconds are divided by 1000; 1_700_000_000_500 ms
        // compares as 1_700_000_000.
        while (currentCoroutineContext().isActive && System.currentTimeMillis()/1000 < created.expires) {
            supportIndicator()
            pending?.let { (id, result) ->
                client.ack(created, id, result)
                // optBoolean yields false when the result has no "ok" key.
                Diagnostics.record(this@runSupportSession, "support_command_completed",
                    mapOf("command_id" to id, "success" to result.optBoolean("ok")))
                pending = null
            }
            val state = client.poll(created)
            when (state.getString("state")) {
                "WAITING_CONFIRM" -> {
                    val ok = supportConsent(state.optString("agent", "Example Support"))
                    client.confirm(created, ok)
                    // A declined request ends the session.
                    if (!ok) break
                    supportText?.text = t(R.string.support_active, created.code)
                }
                "ACTIVE" -> state.optJSONObject("command")?.let { command ->
                    // A command past its time fails like one that throws; the session goes on.
                    val result = try {
                        // 180_000 ms is three minutes; a timeout returns null, which the elvis
                        // below turns into COMMAND_FAILED.
                        withTimeoutOrNull(180_000) { executeSupportCommand(command) }
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so stopping the job is not counted as a failed
                        // command.
                        throw cancelled
                    } catch (_: Exception) {
                        null
                    } ?: JSONObject().put("ok", false).put("code", "COMMAND_FAILED")
                    // getLong throws when the command has no id, ending the session through the
                    // outer catch.
                    pending = command.getLong("id") to result
                }
                "CLOSED" -> break
            }
            delay(2500)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        status(t(R.string.support_closed))
    } finally {
        // If create threw, session is null and this matches only when supportSession is also null.
        if (supportSession === session) {
            supportSession = null
            supportBadge?.let { (it.parent as? ViewGroup)?.removeView(it) }
            supportBadge = null
            supportText?.text = t(R.string.support_closed)
        }

        val completed = session
        if (completed != null) {
            // NonCancellable lets cleanup suspend even after this coroutine was cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                supportCleanup(client, completed)
            }
        }

        // Only clears supportJob when it still refers to this coroutine's own Job.
        if (supportJob === currentCoroutineContext()[Job]) supportJob = null
    }
}
