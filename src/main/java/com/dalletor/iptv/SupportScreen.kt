package com.dalletor.iptv

import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Remote support: start or stop a session that the support desk can drive. */
fun MainActivity.supportMenu() {
    val screen = panel(t(R.string.support_title))
    screen.addView(TvUi.text(this, t(R.string.support_notice), 14f).apply { setPadding(0, 0, 0, TvUi.dp(context, 12)) })
    screen.addView(btn(t(R.string.support_start)) {
        if (supportJob?.isActive != true) supportJob = lifecycleScope.launch { runSupportSession() }
    })
    screen.addView(btn(t(R.string.support_stop)) { supportJob?.cancel() })
    val state = TvUi.text(this, supportSession?.let { t(R.string.support_active, it.code) } ?: "", 16f)
    supportText = state
    screen.addView(state)
}

/** Keeps the badge on screen while a session is open; show() calls it after every screen change. */
fun MainActivity.supportIndicator() {
    val session = supportSession
    if (session == null) {
        supportBadge?.let { shell.removeView(it) }; supportBadge = null; return
    }
    val badge = supportBadge ?: TvUi.text(this, t(R.string.support_active, session.code), 13f, true).apply {
        setBackgroundColor(0xCC8A1C1C.toInt())
        setPadding(TvUi.dp(context, 12), TvUi.dp(context, 6), TvUi.dp(context, 12), TvUi.dp(context, 6))
    }.also { supportBadge = it }
    if (badge.parent == null) shell.addView(badge, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
}

/** Closes the session at the desk; runs on IO after the loop ends, whatever ended it. */
internal suspend fun MainActivity.supportCleanup(client: RemoteSupportClient, session: RemoteSupportClient.Session) {
    runCatching { client.close(session) }
    Diagnostics.record(this, "support_session_closed")
}

/** Asks the user to let [agent] in; refusing or dismissing the question answers false. */
suspend fun MainActivity.supportConsent(agent: String): Boolean = suspendCancellableCoroutine { continuation ->
    val refuse = { if (continuation.isActive) continuation.resume(false) }
    val dialog = AlertDialog.Builder(this).setTitle(t(R.string.support_approve)).setMessage(agent)
        .setPositiveButton(t(R.string.support_allow), SupportConsentDialogListener(continuation))
        .setNegativeButton(t(R.string.cancel)) { _, _ -> refuse() }
        .setOnCancelListener { refuse() }
        .show()
    continuation.invokeOnCancellation(SupportConsentError(this, dialog))
}

/**
 * Runs one desk command by its "type": "report" (the diagnostic report), "sources" (each source's
 * counts), "reload_source" ("source_id": fetch it again into the catalogue) or "play_check"
 * (optional "source_id": play the first live channel and check that it renders and advances).
 */
suspend fun MainActivity.executeSupportCommand(command: JSONObject): JSONObject {
    val result = JSONObject().put("ok", true)
    when (command.optString("type")) {
        "report" -> result.put("report", withContext(Dispatchers.IO) { supportCommandReport(this@executeSupportCommand) })
        "sources" -> result.put("sources", JSONArray().also { rows ->
            withContext(Dispatchers.IO) { supportCommandStatsRows(sources.toList(), this@executeSupportCommand, rows) }
        })
        "reload_source" -> {
            catalogueReady.await()
            val database = checkNotNull(catalogue)
            val original = playlistStore.read()
            // A copy: fetching may set its provider zone, and the stored list must stay as read.
            val source = original.first { it.id == command.getString("source_id") }.copy()
            val updated = original.map { if (it.id == source.id) source else it }
            val entries = withContext(Dispatchers.IO) {
                supportCommandEntries(source, providerClient).also { supportCommandApply(this@executeSupportCommand, original, database, source, it, updated) }
            }
            sources = updated.toMutableList()
            catalogueCounts = withContext(Dispatchers.IO) { supportCommandCounts(database, updated) }
            adultIdentities = withContext(Dispatchers.IO) { supportCommandAdultIds(database) }
            result.put("entries", entries.size)
        }
        "play_check" -> {
            val id = command.optString("source_id")
            val selected = sources.filter { id.isEmpty() || it.id == id }
            val channel = withContext(Dispatchers.IO) { supportCommandChannel(this@executeSupportCommand, selected) }
                ?: return result.put("ok", false).put("code", "NO_CHANNEL")
            val rendered = Ref.BooleanRef(); val advanced = Ref.BooleanRef(); val first = Ref.LongRef().apply { element = -1 }
            play(channel)
            withTimeoutOrNull(60_000) { supportCommandPlaybackWatcher(this, this@executeSupportCommand, channel, rendered, first, advanced) }
            result.put("ok", rendered.element && advanced.element).put("rendered", rendered.element).put("advanced", advanced.element)
        }
        else -> result.put("ok", false).put("code", "UNKNOWN_COMMAND")
    }
    return result
}
