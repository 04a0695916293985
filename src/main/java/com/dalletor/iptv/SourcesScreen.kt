/*
 * Manages playlist sources: a list screen with a summary and actions per source, an add or edit
 * form, the load dialog, importing, removal, the refresh schedule and phone entry. Each source
 * change runs inside playlistLoad, which allows one load job at a time, holds RefreshRuntime.mutex
 * for the block and feeds the dialog's progress. addSource and updateSource reject duplicate
 * accounts and import the entries first. Only then do they change the in-memory sources list,
 * persist it with SaveSourcesAction and publish counts. The counts come from the catalogue
 * database when it exists, or else from the in-memory channels list.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The source manager: the list of playlists with their counts, add, edit, remove, reload and the refresh schedule. */
fun MainActivity.sourcesMenu() {
    // The title includes the number of sources whenever there is at least one.
    val screen = panel(if (sources.isEmpty()) t(R.string.manage_playlists) else t(R.string.manage_playlists_count, sources.size))
    note(screen, if (sources.isEmpty()) R.string.playlist_setup else R.string.sources_note)
    sources.forEach { source ->
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = TvFormUi.panel(context)
            val pad = TvUi.dp(context, 14); setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = TvUi.dp(context, 10) }
        }
        box.addView(TvUi.text(this, source.name, 18f, true))
        // The summary starts as a loading text and is filled in by a coroutine per source, so the
        // list appears before any counts are known.
        val summary = TvUi.text(this, t(R.string.phone_loading), 14f).apply { setTextColor(TvUi.MUTED) }
        box.addView(summary)
        lifecycleScope.launch { showSourceSummary(summary, source) }
        val row = LinearLayout(this).apply { setPadding(0, TvUi.dp(context, 8), 0, 0) }
        listOf<Pair<Int, () -> Unit>>(
            R.string.playlist_edit to { sourceForm(source, kindOf(source)) },
            R.string.epg to { epgForm(source) },
            R.string.remove_source to { confirmRemove(source) },
        ).forEach { (label, action) ->
            row.addView(TvUi.button(this, t(label), action).apply {
                // Width 0 with weight 1 gives the three action buttons equal shares of the row.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = TvUi.dp(context, 8) }
            })
        }
        box.addView(row)
        screen.addView(box)
    }
    screen.addView(btn(t(R.string.add_m3u)) { sourceForm(null, "live") })
    screen.addView(btn(t(R.string.add_xtream)) { sourceForm(null, "xtream") })
    // Reloading is offered only when sources exist, and it runs through playlistLoad like every
    // other load.
    if (sources.isNotEmpty()) screen.addView(btn(t(R.string.refresh_sources)) { playlistLoad { ReloadSourcesAction(this).run() } })
    // The label follows scheduleLabel: 0 days shows "off", and 3 shows the every-3-days text.
    screen.addView(btn("${t(R.string.refresh_schedule)} · ${scheduleLabel(PlaylistRefreshScheduler.days(this))}") { refreshSchedule() })
    note(screen, R.string.refresh_schedule_note)
}

/** Opens the playlist setup on a first start that the licence allows; a new installation sets a PIN first. */
fun MainActivity.maybeOpenPlaylistSetup() {
    // These cheap checks exit early. The full check is repeated inside the callback with
    // PlaylistOnboardingPolicy, this time including whether a parental or load dialog is showing.
    if (sources.isNotEmpty() || !foreground || !onDashboard || !licenses.current().active) return
    pinSetupOnNewInstallation {
        // modal is true only when one of the two dialogs exists and is currently showing.
        val modal = listOf(parentalDialog, playlistLoadDialog).any { it?.isShowing == true }
        if (sources.isEmpty() && PlaylistOnboardingPolicy.ready(foreground, onDashboard, parental.configured,
                licenses.current().active, trialNeedsNotice(), modal)) playlistSetup()
    }
}

/** A trial whose welcome (showTrialNotice, "trial_welcomed") has not been shown yet. */
private fun MainActivity.trialNeedsNotice() = licenses.current().license?.plan == "trial" && !prefs.getBoolean("trial_welcomed", false)

/** The first-start setup: add an M3U playlist or an Xtream account, here or from a phone. */
fun MainActivity.playlistSetup() {
    val screen = panel(t(R.string.add_playlist_title))
    note(screen, R.string.setup_intro)
    note(screen, R.string.add_playlist_help)
    screen.addView(btn(t(R.string.add_m3u)) { sourceForm(null, "live") })
    screen.addView(btn(t(R.string.add_xtream)) { sourceForm(null, "xtream") })
    // phone = true makes sourceForm open the phone pairing dialog straight away.
    screen.addView(btn(t(R.string.phone_button)) { sourceForm(null, "live", phone = true) })
}

/** The add or edit form of a source; [kind] is an M3U content kind ("live", "movies", "series") or "xtream". */
fun MainActivity.sourceForm(source: PlaylistSource?, kind: String, phone: Boolean = false) {
    // An existing source always gets the edit title, whatever its kind.
    val form = panel(t(when { source != null -> R.string.playlist_edit; kind == "xtream" -> R.string.add_xtream_title; else -> R.string.add_m3u_title }))
    note(form, R.string.add_playlist_help)
    val name = TvFormUi.input(this, t(R.string.form_name_example)).apply { setText(source?.name.orEmpty()) }
    TvFormUi.labeled(form, t(R.string.playlist_name), name)
    // The button's tag holds the current kind string. sync() and the save action read the kind
    // from the tag, not from the text.
    val type = TvUi.button(this, "") {}.apply { tag = kind; layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = TvUi.dp(context, 10) } }
    form.addView(type)
    val value = TvFormUi.input(this, "").apply { setText(source?.url.orEmpty()) }
    form.addView(value)
    val extra = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val user = TvFormUi.input(this, t(R.string.username)).apply { tag = "user"; setText(source?.user.orEmpty()) }
    val password = TvFormUi.input(this, t(R.string.password), secret = true).apply { tag = "password"; setText(source?.password.orEmpty()) }
    TvFormUi.labeled(extra, t(R.string.username), user)
    TvFormUi.labeled(extra, t(R.string.password), password)
    // For an existing source, the HTTPS box starts checked only when its stored URL begins with
    // "https:".
    val https = CheckBox(this).apply { tag = "https"; text = t(R.string.use_https); setTextColor(Color.WHITE); isChecked = source?.url?.startsWith("https:") == true }
    extra.addView(https)
    note(extra, R.string.setup_credentials_note)
    form.addView(extra)
    // sync() updates the form for the current kind. For example, tag "movies" labels the button
    // "M3U playlist · Movies", and only "xtream" shows the username, password and HTTPS fields.
    fun sync() {
        val xtream = type.tag == "xtream"
        type.text = if (xtream) t(R.string.xtream_codes) else "${t(R.string.m3u_playlist)} · ${t(KINDS.getValue(type.tag as String))}"
        value.hint = t(if (xtream) R.string.server_url else R.string.m3u_url); value.contentDescription = value.hint
        extra.visibility = if (xtream) View.VISIBLE else View.GONE
    }
    // The type button cycles through the M3U content kinds and Xtream Codes.
    type.setOnClickListener { type.tag = KINDS.keys.toList().let { it[(it.indexOf(type.tag) + 1) % it.size] }; sync() }
    sync()
    // The same save action is used by the button below and by the phone confirmation.
    val save = SourceSaveAction(this, source, form, name, type, value)
    form.addView(btn(t(if (source == null) R.string.add_load else R.string.playlist_save_reload), save))
    // The mode is computed when called, so it follows the type button. Editing an Xtream source
    // gives "edit_xtream", and a new M3U source gives "m3u".
    val mode = { (if (source != null) "edit_" else "") + if (type.tag == "xtream") "xtream" else "m3u" }
    val fromPhone = {
        phoneEntry(mode()) { data ->
            data.optString("name").takeIf { it.isNotBlank() }?.let(name::setText)
            value.setText(data.optString("url")); https.isChecked = data.optString("url").startsWith("https:")
            if (data.optString("user").isNotBlank()) { user.setText(data.optString("user")); password.setText(data.optString("password")) }
            // Phone data only fills the fields; saving waits for this confirmation, whose accept
            // button runs the same save as the form button.
            AlertDialog.Builder(this).setTitle(t(R.string.phone_title)).setMessage(t(R.string.phone_confirm))
                .setPositiveButton(t(R.string.phone_accept)) { _, _ -> save() }.setNegativeButton(t(R.string.cancel), null).show()
        }
    }
    form.addView(btn(t(R.string.phone_button)) { fromPhone() })
    if (phone) fromPhone()
}

/** Content kinds of the source form's type button, with their labels. */
private val KINDS = linkedMapOf("live" to R.string.source_type_live, "movies" to R.string.movies, "series" to R.string.series, "xtream" to R.string.xtream_codes)

/**
 * Series is tested before vod, so a source flagged both series and vod maps back to "series".
 */
private fun kindOf(source: PlaylistSource) = when { source.type == "xtream" -> "xtream"; source.series -> "series"; source.vod -> "movies"; else -> "live" }

/** The form's save button (MainActivity.handleSourceSave): adds or edits the source and loads it. */
internal fun MainActivity.sourceSave(source: PlaylistSource?, form: LinearLayout, name: EditText, type: Button, value: EditText) {
    // The kind is read from the type button's tag, as sync() left it.
    val kind = type.tag as String
    val label = name.text.toString().trim()
    playlistLoad {
        // For an edited M3U source, the credentials are cleared, vod is set for movies and series,
        // and series only for "series".
        if (kind != "xtream") {
            if (source == null) submitM3uForm(this, name, value, kind)
            else saveEditedSource(source, source.copy(name = label.ifBlank { source.name }, type = "m3u", url = value.text.toString().trim(),
                user = "", password = "", vod = kind != "live", series = kind == "series"))
        } else {
            // The HTTPS box makes the server address https; otherwise the typed scheme stays, http by default.
            val typed = value.text.toString().trim()
            val server = if (form.findViewWithTag<CheckBox>("https").isChecked) "https://" + typed.substringAfter("://")
                else if (typed.contains("://")) typed else "http://$typed"
            val user = form.findViewWithTag<EditText>("user").text.toString().trim()
            val password = form.findViewWithTag<EditText>("password").text.toString()
            if (source == null) {
                // A blank name becomes default_xtream. playlistSaved shows the result dialog only
                // after addSource has imported and saved the source.
                addSource(PlaylistSource(name = label.ifBlank { t(R.string.default_xtream) }, type = "xtream", url = server, user = user, password = password))
                playlistSaved()
            } else saveEditedSource(source, source.copy(name = label.ifBlank { source.name }, type = "xtream", url = server,
                user = user, password = password, vod = false, series = false))
        }
    }
}

/** Runs a playlist load behind the load dialog (playlist_loading_title) with its progress; Cancel stops it. */
internal fun MainActivity.playlistLoad(block: suspend () -> Unit) {
    // A second request while a load is active is ignored, not queued.
    if (playlistLoadJob?.isActive == true) return
    // Cleared by runPlaylistLoad; still set at the next start if the app died while loading.
    getSharedPreferences("startup_guard", Context.MODE_PRIVATE).edit().putBoolean("loading", true).apply()
    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true }
    val label = TvUi.text(this, t(R.string.preparing), 14f)
    val column = dialogColumn(12, progress, label)
    // The stage is reset so an earlier partial result cannot change this load's result title;
    // reloadSources sets it again when some sources fail.
    playlistStage = 0
    playlistProgress = progress
    playlistProgressLabel = label
    // The dialog cannot be dismissed with Back. Cancel stops both the provider client's transfer
    // and the load job.
    playlistLoadDialog = AlertDialog.Builder(this).setTitle(t(R.string.playlist_loading_title)).setView(column).setCancelable(false)
        .setNegativeButton(t(R.string.cancel)) { _, _ -> providerClient.cancel(); playlistLoadJob?.cancel() }.show()
    // The cancellation flag is reset so a Cancel from the previous load does not abort this one.
    providerClient.resetCancellation()
    RefreshRuntime.interruptBackground()
    // Started after it is stored, so a load that ends at once still clears playlistLoadJob (runPlaylistLoad).
    val job = lifecycleScope.launch(start = CoroutineStart.LAZY) { runPlaylistLoad { RefreshRuntime.mutex.withLock { block() } } }
    playlistLoadJob = job
    job.start()
}

/** The provider client's download progress, shown in the load dialog. */
internal fun MainActivity.playlistBytes(done: Long, total: Long) = runOnUiThread {
    val bar = playlistProgress ?: return@runOnUiThread
    // The size is shown in whole MiB. For example, 50 MiB done of 200 MiB gives a progress of 50 ×
    // 100 / 200 = 25 and a label with 50 and 25.
    val mb = (done / (1024 * 1024)).toInt()
    // An unknown total (0 or less) turns the bar indeterminate and shows only the MiB count.
    bar.isIndeterminate = total <= 0
    if (total > 0) { bar.max = 100; bar.progress = (done * 100 / total).toInt() }
    playlistProgressLabel?.text = if (total > 0) t(R.string.playlist_bytes_percent, mb, bar.progress) else t(R.string.playlist_bytes, mb)
}

suspend fun MainActivity.fetch(url: String): String = withContext(Dispatchers.IO) { providerClient.fetch(url) }

fun MainActivity.parseM3u(text: String): List<MainActivity.Channel> = M3uParser.parse(text, t(R.string.channel))

/** Loads every enabled source again; a source that fails keeps its entries. Returns the new counts. */
suspend fun MainActivity.reloadSources(): Map<String, Int> {
    // Only enabled sources are reloaded; having none is itself a failure.
    val enabled = sources.filter { it.enabled }
    if (enabled.isEmpty()) throw ProviderFailure(R.string.source_required)
    var failed = 0
    enabled.forEach { source ->
        try { importSource(source, strict = true) } catch (error: CancellationException) { throw error } catch (error: Exception) {
            failed += 1
            Diagnostics.record(this, "playlist_reload_failed", mapOf("type" to error.javaClass.simpleName))
        }
    }
    // With 3 enabled sources, 3 failures throw. A single failure marks the result partial and
    // keeps the saved entries of the failed source.
    if (failed == enabled.size) throw ProviderFailure(R.string.sources_refresh_failed)
    playlistStage = if (failed > 0) R.string.playlist_partial_title else 0
    ReloadSourcesPlaylistSave(this)()
    // Without a catalogue database, legacyCounts saves the in-memory library and counts its
    // channels.
    val database = catalogue ?: return legacyCounts()
    catalogueCounts = withContext(Dispatchers.IO) { ReloadSourcesCounts(database, this@reloadSources)() }
    adultIdentities = withContext(Dispatchers.IO) { ReloadSourcesAdultIdentities(database)() }
    return catalogueCounts
}

/** The result of a load: the source list behind a dialog with the catalogue's counts. */
fun MainActivity.playlistSaved(counts: Map<String, Int> = catalogueCounts) {
    catalogueCounts = counts
    // The partial title is shown only when reloadSources set that stage.
    val title = if (playlistStage == R.string.playlist_partial_title) R.string.playlist_partial_title else R.string.playlist_saved_title
    sourcesMenu()
    AlertDialog.Builder(this).setTitle(t(title))
        .setMessage(t(R.string.playlist_saved_counts, counts["live"] ?: 0, counts["movies"] ?: 0, counts["series"] ?: 0))
        .setPositiveButton(t(R.string.close), null).show()
}

suspend fun MainActivity.updateSource(old: PlaylistSource, updated: PlaylistSource) {
    // The duplicate check skips the source being edited. Accounts match on type, URL and user; the
    // name and password are not compared.
    if (sources.any { it.id != old.id && it.sameAccount(updated) }) throw ProviderFailure(R.string.provider_duplicate)
    // The import runs before the list changes, so a failed import leaves sources as it was.
    importSource(updated)
    sources = sources.map { if (it.id == old.id) updated else it }.toMutableList()
    // If saving fails, the error is thrown after the in-memory list has already been updated.
    if (!SaveSourcesAction(this, sources.toList())()) throw ProviderFailure(R.string.library_save_failed)
    publishCounts()
}

suspend fun MainActivity.addSource(source: PlaylistSource) {
    if (sources.any { it.sameAccount(source) }) throw ProviderFailure(R.string.provider_duplicate)
    importSource(source)
    sources = (sources + source).toMutableList()
    if (!SaveSourcesAction(this, sources.toList())()) throw ProviderFailure(R.string.library_save_failed)
    publishCounts()
}

/** Saves the in-memory library (used when the catalogue database could not open). */
suspend fun MainActivity.saveCatalog() {
    val kept = sources.toList()
    // Only entries whose sourceId belongs to a kept source are saved.
    val items = channels.filter { item -> kept.any { it.id == item.sourceId } }
    // A failed save is reported through status instead of being thrown.
    if (!withContext(Dispatchers.IO) { saveCatalogSaved(this@saveCatalog, kept, items) }) status(t(R.string.library_save_failed))
}

private fun PlaylistSource.sameAccount(other: PlaylistSource) = type == other.type && url == other.url && user == other.user

/** Loads [source] (LoadSource) and replaces its entries in the catalogue, or in the in-memory library without one. */
private suspend fun MainActivity.importSource(source: PlaylistSource, strict: Boolean = false) {
    // Waiting here makes sure catalogue has its final value before choosing between the database
    // and the in-memory path.
    catalogueReady.await()
    // Only reloadSources passes strict = true.
    val items = withContext(Dispatchers.IO) { loadSource(source, requireComplete = false, strict = strict) }
    val database = catalogue
    // In memory, replacing means dropping every entry with this source's id and then appending the
    // new items.
    if (database != null) withContext(Dispatchers.IO) { database.replaceSource(source, items) }
    else { channels.removeAll { it.sourceId == source.id }; channels.addAll(items) }
}

private suspend fun MainActivity.publishCounts() {
    val database = catalogue ?: run { legacyCounts(); return }
    catalogueCounts = withContext(Dispatchers.IO) { CountsAction(database, this@publishCounts)() }
    adultIdentities = withContext(Dispatchers.IO) { loadAdultIdentities(this@publishCounts) }
}

private suspend fun MainActivity.legacyCounts(): Map<String, Int> {
    saveCatalog()
    // Live counts entries without vod, movies counts vod entries that are not series, and series
    // counts every entry flagged series.
    catalogueCounts = mapOf("live" to channels.count { !it.vod }, "movies" to channels.count { it.vod && !it.series }, "series" to channels.count { it.series })
    return catalogueCounts
}

/** Asks before removing [source]; then its entries leave the catalogue and the list is shown again. */
private fun MainActivity.confirmRemove(source: PlaylistSource) {
    AlertDialog.Builder(this).setTitle(t(R.string.remove_playlist_title)).setMessage(t(R.string.remove_playlist_note))
        .setPositiveButton(t(R.string.remove)) { _, _ ->
            lifecycleScope.launch {
                RunLoad(this@confirmRemove) {
                    // The removal is saved first, and a failed save throws before anything in
                    // memory changes. Then sources is read back from playlistStore so it matches
                    // what was stored.
                    if (!RemoveSourceAction(this@confirmRemove, sources.toList(), source)()) throw ProviderFailure(R.string.library_save_failed)
                    sources = playlistStore.read()
                    channels.removeAll { it.sourceId == source.id }
                    removeSourceAndRefreshCounts(source)
                    adultIdentities = withContext(Dispatchers.IO) { loadAdultIdentities(this@confirmRemove) }
                    sourcesMenu()
                }()
            }
        }.setNegativeButton(t(R.string.cancel), null).show()
}

private fun MainActivity.scheduleLabel(days: Int) = if (days == 0) t(R.string.off) else t(R.string.refresh_every_days, days)

/** The refresh schedule: off or every 1, 3 or 7 days (PlaylistRefreshScheduler re-plans the worker), or refresh now. */
private fun MainActivity.refreshSchedule() {
    // The options are in days, with 0 meaning off. A stored value outside this list opens the
    // dialog with no item checked.
    val options = listOf(0, 1, 3, 7)
    AlertDialog.Builder(this).setTitle(t(R.string.refresh_schedule))
        .setSingleChoiceItems(options.map { scheduleLabel(it) }.toTypedArray(), options.indexOf(PlaylistRefreshScheduler.days(this))) { dialog, which ->
            getSharedPreferences("refresh_policy", Context.MODE_PRIVATE).edit().putInt("days", options[which]).apply()
            PlaylistRefreshScheduler.schedule(this)
            dialog.dismiss()
            sourcesMenu()
        }
        .setNeutralButton(t(R.string.refresh_sources)) { _, _ -> playlistLoad { RefreshScheduleMenu(this)() } }
        .setNegativeButton(t(R.string.cancel), null).show()
}

/**
 * Serves the phone page for [mode] (PhoneInputServer) and shows its pairing address; [received] gets the posted
 * fields on the main thread. Without a local network the server listens on this device's loopback only.
 */
fun MainActivity.phoneEntry(mode: String, received: (JSONObject) -> Unit) {
    // Without a local network address the server binds to loopback, and the phone_unavailable note
    // is added below.
    val lan = PhoneInputServer.localHost()
    // The server callback refers to the dialog, which is created only after the server has
    // started, so the reference is declared lateinit.
    lateinit var dialog: AlertDialog
    val server = try {
        // Posted data arrives off the main thread. It is moved to the UI thread, where dismissing
        // the dialog also closes the server through the dismiss listener.
        PhoneInputServer(this, mode, lan ?: "127.0.0.1") { data -> runOnUiThread { dialog.dismiss(); received(data) } }
    } catch (error: Exception) { return status(t(R.string.phone_connection_failed)) }
    val column = dialogColumn()
    note(column, R.string.setup_phone_intro)
    column.addView(TvUi.text(this, server.url, 20f, true).apply { setTextColor(TvUi.CYAN); setTextIsSelectable(true) })
    note(column, R.string.setup_phone_note)
    if (lan == null) note(column, R.string.phone_unavailable)
    // Every way of closing the dialog, including Close, stops the server.
    dialog = AlertDialog.Builder(this).setTitle(t(R.string.phone_title)).setView(column)
        .setNegativeButton(t(R.string.close), null).setOnDismissListener { server.close() }.show()
}
