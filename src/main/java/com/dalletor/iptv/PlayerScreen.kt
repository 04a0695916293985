/*
 * Sends a play request through the licence gate and the adult check, then either to
 * CompatPlaybackActivity, whose returned extras compatResult reads, or to the in-app player that
 * openPlayer builds from a PicturePlayerView, a PlayerControlsView and a SmartBufferEngine.
 * openPlayer stores engine, playerView, currentChannel and playbackJobs on the activity, and
 * stopPlayback reads and clears those same fields, so the two must stay paired. Episode steps come
 * from neighbourEpisodes over the episode list last opened, and live steps come from the
 * catalogue. The more menu and the picture menu call back into the running engine and into
 * pictureMode.
 */
package com.dalletor.iptv

import android.content.Intent
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.ui.SubtitleView
import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opens the player for [channel] behind the licence gate and the parental check. Films and
 * episodes go to CompatPlaybackActivity when the compatible player is chosen, unless [standard].
 */
fun MainActivity.play(channel: Channel, start: Long = 0) = play(channel, start, standard = false)

/**
 * With standard set, the compatible player is skipped, so a film that returned from it or an
 * episode stepped inside the in-app player stays in the in-app player.
 */
private fun MainActivity.play(channel: Channel, start: Long, standard: Boolean) {
    // The licence check comes first, so an unlicensed request never reaches the adult prompt.
    if (!playbackAllowed(channel)) { licenseForm(); return }
    // After unlocking, play is entered again with the same arguments, so the licence check runs
    // once more before playback.
    if (adult(channel) && parental.hidden) { unlockAdult { play(channel, start, standard) }; return }
    // Only films and episodes go this way: live channels and recordings always reach openPlayer,
    // and the compat_vod preference counts as on when it was never set.
    if (!standard && channel.vod && !channel.isRecording && prefs.getBoolean("compat_vod", true)) {
        compatPlayback.launch(compatIntent(channel, start)); return
    }
    openPlayer(channel, start)
}

/** The extras CompatPlaybackActivity reads, for a film or episode that passed the gate. */
internal fun MainActivity.compatIntent(channel: Channel, start: Long): Intent {
    // Only whether a previous or next episode exists is sent; compatResult finds the actual
    // episodes again from the channel JSON it gets back.
    val (previous, next) = neighbourEpisodes(channel)
    return Intent(this, CompatPlaybackActivity::class.java)
        .putExtra("url", channel.url).putExtra("position", start).putExtra("title", channel.name)
        .putExtra("poster", channel.poster).putExtra("previous", previous != null).putExtra("next", next != null)
        .putExtra("adult", adult(channel)).putExtra("licensed", true).putExtra("source_id", channel.sourceId)
        .putExtra("channel", channelJson(channel).toString())
}

/** What CompatPlaybackActivity handed back: position remembered, then the step it asked for. */
internal fun MainActivity.compatResult(result: ActivityResult) {
    // No result data, for example when the activity closed without setting a result, leaves
    // everything unchanged.
    val data = result.data ?: return
    // Missing or unparsable channel JSON ends here, before any position is remembered.
    val channel = runCatching { channelFromJson(JSONObject(data.getStringExtra("channel").orEmpty())) }.getOrNull() ?: return
    val position = data.getLongExtra("position", 0)
    // The position is saved before any branch, so it is kept even when the licence form or another
    // episode follows.
    remember(channel, position, data.getLongExtra("duration", 0))
    val step = data.getIntExtra("episode_step", 0)
    val (previous, next) = neighbourEpisodes(channel)
    // Only the first matching case runs: a licence demand, then a fallback to the standard player
    // that resumes at the returned position, then an explicit step (negative for previous,
    // positive for next; nothing when no such neighbour exists), then autoplay of the next episode
    // after a natural end.
    when {
        data.getStringExtra("return_reason") == "LICENSE_REQUIRED" -> licenseForm()
        data.getBooleanExtra("standard", false) -> play(channel, position, standard = true)
        step != 0 -> (if (step < 0) previous else next)?.let { play(it) }
        data.getBooleanExtra("ended", false) && prefs.getBoolean("autoplay_episodes", true) -> next?.let { play(it) }
    }
}

/** The episodes before and after [channel] in the episode list last opened, if it is one of them. */
private fun MainActivity.neighbourEpisodes(channel: Channel): Pair<Channel?, Channel?> {
    // Episodes are matched by identity(), so a channel that is not in the last list gets no
    // neighbours.
    val episodes = lastEpisodes?.second.orEmpty()
    val index = episodes.indexOfFirst { it.identity() == channel.identity() }
    // For example, the first episode of a list gets null as its previous and the last gets null as
    // its next.
    return if (index < 0) null to null else episodes.getOrNull(index - 1) to episodes.getOrNull(index + 1)
}

/** The player screen, after play()'s checks: SmartBufferEngine in a PicturePlayerView with PlayerControlsView. */
internal fun MainActivity.openPlayer(channel: Channel, start: Long = 0) {
    // Any URL that is neither a web URL nor a content URI stops here with a status message, before
    // any view or field is set.
    if (!ProviderUrls.isWeb(channel.url) && !channel.url.startsWith("content://")) { status(t(R.string.provider_invalid_url)); return }
    val vod = channel.vod || channel.isRecording
    val screen = FrameLayout(this).apply { setBackgroundColor(TvUi.BG) }
    // The texture or surface layout is chosen by VideoOutputSettings; both must inflate to a
    // PicturePlayerView or this cast throws.
    val view = layoutInflater.inflate(if (VideoOutputSettings.texture(this)) R.layout.player_texture else R.layout.player_surface, screen, false) as PicturePlayerView
    // Films and live channels keep separate modes; a missing or unknown stored name makes valueOf
    // or !! throw, which falls back to FIT.
    view.mode = runCatching { PictureMode.valueOf(prefs.getString(if (vod) "picture_vod" else "picture_live", null)!!) }.getOrDefault(PictureMode.FIT)
    view.isFocusable = true
    // Subtitle size: Normal keeps the view's default, each step above it a quarter larger.
    prefs.getInt("subtitle_size", 0).takeIf { it > 0 }?.let { view.subtitleView?.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * (1 + it / 4f)) }
    // Live channels step through the catalogue; episodes through the episode list last opened.
    val (previousEpisode, nextEpisode) = neighbourEpisodes(channel)
    // Live steps always exist, in both directions; episode steps exist only when there is a
    // neighbour, and they play with standard set so the next episode stays in this player.
    val previous: (() -> Unit)? = if (!vod) { { stepChannel(channel, -1) } } else previousEpisode?.let { { play(it, 0, standard = true) } }
    val next: (() -> Unit)? = if (!vod) { { stepChannel(channel, 1) } } else nextEpisode?.let { { play(it, 0, standard = true) } }
    // The player is passed as a lambda, so the controls read view.player each time they need it
    // rather than once now.
    val controls = PlayerControlsView(
        this, channel.name, vod, { view.player }, channel.poster, channel.url, { navigateBack() },
        { engine?.chooseTrack(this, C.TRACK_TYPE_AUDIO) },
        { engine?.chooseTrack(this, C.TRACK_TYPE_TEXT, listOf(t(R.string.subtitle_external) to { subtitleFile() })) },
        { engine?.chooseTrack(this, C.TRACK_TYPE_VIDEO) }, { moreMenu(channel, view) }, previous, next,
        showing = { shown -> if (!shown) view.requestFocus() }, streamInfo = { streamInfo() },
        picture = { pictureMenu(view) }, allowNetworkSeekPreviews = prefs.getBoolean("seek_network_preview", false),
    )
    // The video view is added before the controls, so the controls are drawn above it.
    screen.addView(view, FrameLayout.LayoutParams(-1, -1))
    screen.addView(controls, FrameLayout.LayoutParams(-1, -1))
    view.setOnClickListener { controls.showControls(true) }
    show(screen)
    controls.pictureLabel(pictureLabel(view.mode))
    controls.showControls(true)
    // Engine health reports are passed to the controls for display.
    val player = SmartBufferEngine(this, SmartBufferSettings(this), view) { controls.health(it) }
    // The autoplay preference is read when the film ends, not now, so changing it during playback
    // still takes effect.
    if (channel.vod && nextEpisode != null) player.onVodEnded = { if (prefs.getBoolean("autoplay_episodes", true)) play(nextEpisode, 0, standard = true) }
    // These are the fields stopPlayback reads to save the position and release the engine.
    engine = player; playerView = view; currentChannel = channel
    // Both flags, and the keep-screen-on flag below, are reset only by stopPlayback.
    VisualStyle.playback = true; RefreshRuntime.playbackActive = true
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    player.start(channel.url, vod, start)
    // Every job goes into one list so stopPlayback can cancel them together; the subtitle loop
    // runs only for live channels and position saving only for films and recordings.
    playbackJobs = listOfNotNull(
        lifecycleScope.launch { channelLicenseWatch(this@openPlayer, channel) },
        lifecycleScope.launch { reportForegroundUsage(this@openPlayer) },
        if (vod) lifecycleScope.launch { rememberPlayback(this@openPlayer, channel) } else null,
        if (!vod) lifecycleScope.launch { subtitleLoop(this@openPlayer, channel, controls) } else null,
        exitOnSecondBack(controls),
    )
}

/** Back while playing: a scrub is cancelled first, then the first press warns and a second within 3 s leaves. */
private fun MainActivity.exitOnSecondBack(controls: PlayerControlsView): Job {
    // Zero means no warning has been given yet. For example, a press at 10 000 ms warns, a press
    // at 12 500 ms leaves, and a press at 14 000 ms (4 000 ms later) warns again.
    var warnedAt = 0L
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val now = SystemClock.elapsedRealtime()
            when {
                controls.isScrubbing -> controls.cancelScrub()
                warnedAt > 0 && now - warnedAt < 3_000 -> navigateBack()
                else -> { warnedAt = now; controls.showControls(true); status(t(R.string.playback_exit)) }
            }
        }
    }
    // The callback is tied to the activity lifecycle and is also removed when the returned job is
    // cancelled.
    onBackPressedDispatcher.addCallback(this, callback)
    // The job does no work and only marks the back handler's lifetime: cancelling it in
    // stopPlayback completes it, which removes the callback.
    return Job().apply { invokeOnCompletion { callback.remove() } }
}

/** The live channel [direction] steps away in the catalogue's order; played within the player, whose licence watch checks it. */
private fun MainActivity.stepChannel(channel: Channel, direction: Int) {
    // Without a loaded catalogue there is nothing to step through.
    val catalog = catalogue ?: return
    lifecycleScope.launch {
        // The catalogue is queried off the main thread, with the current sources and parental
        // state.
        val target = withContext(Dispatchers.IO) { catalog.adjacent(sources, parental.hidden, channel.identity(), direction) }
        // If the user moved to another channel while the query ran, or there is no adjacent
        // channel, the result is dropped.
        if (target != null && currentChannel?.identity() == channel.identity()) play(target, 0, standard = true)
    }
}

fun MainActivity.stopPlayback() {
    // Jobs are cancelled first, which also removes the back handler that exitOnSecondBack
    // registered.
    playbackJobs.forEach { it.cancel() }; playbackJobs = emptyList()
    val channel = currentChannel
    // The position is remembered only for films whose duration is known; the flags are reset only
    // when an engine existed.
    engine?.let { player ->
        if (channel != null && channel.vod && player.duration > 0) remember(channel, player.position, player.duration)
        VisualStyle.playback = false; RefreshRuntime.playbackActive = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    engine?.release(); engine = null
    playerView = null
    currentChannel = null
}

/** The more menu: retry, speed for films, picture format, and recording for live channels. */
private fun MainActivity.moreMenu(channel: Channel, view: PicturePlayerView) {
    // listOfNotNull drops the entries that do not apply, so retry and picture format are always
    // present, speed appears for films and recordings, and record appears for live channels.
    val entries = listOfNotNull(
        t(R.string.retry) to { engine?.retryManually() },
        if (channel.vod || channel.isRecording) t(R.string.playback_speed) to { speedMenu() } else null,
        t(R.string.picture_format) to { pictureMenu(view) },
        if (!channel.vod && !channel.isRecording) t(R.string.record) to { recordOptions(channel) } else null,
    )
    // which indexes the filtered list, so it always matches the items as shown.
    AlertDialog.Builder(this).setTitle(R.string.player_more)
        .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
        .setNegativeButton(R.string.cancel, null).show()
}

/** A subtitle file picked on the device, added to the stream (SmartBufferEngine.subtitle). */
private fun MainActivity.subtitleFile() =
    pickers.pick(this, pickers.open, arrayOf("text/*", "application/x-subrip", "application/octet-stream"), R.string.subtitle_open_failed) { uri ->
        if (runCatching { contentResolver.openInputStream(uri)!!.close() }.isFailure) return@pick status(t(R.string.subtitle_open_failed))
        // The file was already opened once above only to check it is readable; its display name
        // comes from the provider, or the last path segment when the query fails or finds nothing.
        val name = runCatching { contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } }
            .getOrNull() ?: uri.lastPathSegment.orEmpty()
        // The extension picks the format: .vtt gives WebVTT, .ssa or .ass gives SSA, and any other
        // or no extension is treated as SubRip.
        val mime = when (name.substringAfterLast('.').lowercase()) { "vtt" -> MimeTypes.TEXT_VTT; "ssa", "ass" -> MimeTypes.TEXT_SSA; else -> MimeTypes.APPLICATION_SUBRIP }
        engine?.subtitle(uri, mime, name)
    }

private fun MainActivity.speedMenu() {
    // Labels come from Float.toString, so 1f shows as "1.0×".
    val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    AlertDialog.Builder(this).setTitle(R.string.playback_speed)
        .setItems(speeds.map { "$it×" }.toTypedArray()) { _, which -> engine?.speed(speeds[which]) }
        .setNegativeButton(R.string.cancel, null).show()
}

/** The engine's details, refreshed every second while the dialog is open. */
private fun MainActivity.streamInfo() {
    val text = TvUi.text(this, "", 14f).apply { setPadding(TvUi.dp(context, 24), TvUi.dp(context, 12), TvUi.dp(context, 24), 0) }
    // The updater runs in its own coroutine, which dismissing the dialog cancels.
    val updates = lifecycleScope.launch { StreamInfoUpdater(text, this@streamInfo).run(this) }
    AlertDialog.Builder(this).setTitle(R.string.stream_info).setView(text)
        .setPositiveButton(R.string.close, null).setOnDismissListener { updates.cancel() }.show()
}

private fun MainActivity.pictureLabel(mode: PictureMode) = t(when (mode) {
    PictureMode.FIT -> R.string.picture_fit
    PictureMode.ZOOM -> R.string.picture_zoom
    PictureMode.STRETCH -> R.string.picture_stretch
    PictureMode.WIDE -> R.string.picture_wide
    PictureMode.CLASSIC -> R.string.picture_classic
})

private fun MainActivity.pictureMenu(view: PicturePlayerView) {
    val column = dialogColumn(8)
    val dialog = AlertDialog.Builder(this).setTitle(R.string.picture_format).setMessage(R.string.picture_help).setView(column)
        .setNegativeButton(R.string.cancel, null).create()
    PictureMode.entries.forEach { mode ->
        val label = pictureLabel(mode)
        // The current mode is marked with a check; each button runs PictureModeAction for its
        // mode.
        column.addView(btn(if (mode == view.mode) "✓ $label" else label, PictureModeAction(mode, this, view, label, dialog)))
    }
    dialog.show()
}

/** MainActivity.handlePictureMode: applies [mode], keeps it for live or films, and labels the controls. */
internal fun MainActivity.pictureMode(mode: PictureMode, player: PicturePlayerView, message: String, dialog: AlertDialog) {
    // The mode setter updates the resize mode and requests a new layout.
    player.mode = mode
    // The key follows the playing channel; with no current channel the mode is stored as the live
    // one.
    prefs.edit().putString(if (currentChannel?.let { it.vod || it.isRecording } == true) "picture_vod" else "picture_live", mode.name).apply()
    (player.parent as? ViewGroup)?.let { parent -> (0 until parent.childCount).map(parent::getChildAt) }
        ?.filterIsInstance<PlayerControlsView>()?.firstOrNull()?.pictureLabel(message)
    dialog.dismiss()
}
