/*
 * Keeps the recording storage choice (a document tree with a persisted read and write grant, or
 * local storage) under one preference, and starts live recordings and downloads by sending intents
 * to RecordingService. withRecordingFolder guards every capture, asking for a folder first when
 * none is set. downloadQueue drives multi-episode downloads by watching RecordingService.active
 * and RecordingService.status, as the service runs one capture at a time. The recordings panel is
 * rebuilt from scratch on each refresh and stops its status watch when it leaves the window.
 */
package com.dalletor.iptv

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** The preference that holds the chosen recording folder: a document tree URI or RecordingStorage.LOCAL. */
private const val FOLDER_KEY = "recording_folder"

/**
 * Null means no folder has been chosen yet.
 */
fun MainActivity.recordingFolder(): String? = prefs.getString(FOLDER_KEY, null)

/** The recordings screen: storage choice and the list of recordings. */
fun MainActivity.recordingsMenu() {
    // Every button that changes state calls recordingsMenu again, which rebuilds the whole panel
    // with the new values.
    val screen = panel(t(R.string.recordings_storage))
    val folder = recordingFolder()
    screen.addView(TvUi.text(this, t(R.string.recordings_note), 14f))
    // A tree URI is shown by its last path segment, or as the raw stored string when it has none.
    screen.addView(TvUi.text(this, when (folder) {
        null -> t(R.string.no_recording_folder)
        RecordingStorage.LOCAL -> t(R.string.storage_local_note)
        else -> Uri.parse(folder).lastPathSegment ?: folder
    }, 14f))
    screen.addView(btn(t(R.string.choose_recording_folder)) { pickRecordingFolder { recordingsMenu() } })
    screen.addView(btn(t(R.string.use_local_storage)) { useLocalStorage(); recordingsMenu() })
    val state = TvUi.text(this, "", 14f)
    screen.addView(state)
    // The status watch would outlive the panel, so it is cancelled when the panel is detached.
    val watch = lifecycleScope.launch { watchRecordingStatus(state, this@recordingsMenu) }
    screen.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {}
        override fun onViewDetachedFromWindow(view: View) { watch.cancel() }
    })
    // The stop button reflects the service state when the panel was built; the refresh button
    // rebuilds it.
    if (RecordingService.active) screen.addView(btn(t(R.string.stop_recording)) { stopCapture() })
    screen.addView(btn(t(R.string.refresh_recordings)) { recordingsMenu() })
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    screen.addView(list)
    // Recordings are listed only once a folder or local storage has been chosen.
    if (folder != null) lifecycleScope.launch { populateRecordings(this@recordingsMenu, folder, list) }
}

/** Offers to record the playing live channel. */
fun MainActivity.recordOptions(channel: Channel) {
    // A film or episode is a download, which needs its source's permission.
    if (channel.vod) return downloadMedia(channel)
    // Only one capture can run, so an active one must be stopped first.
    if (RecordingService.active) return stopFirst()
    withRecordingFolder { folder ->
        AlertDialog.Builder(this).setTitle(t(R.string.record_confirm_title)).setMessage(t(R.string.record_confirm_note))
            .setPositiveButton(t(R.string.record_stream)) { _, _ ->
                capture(channel, folder, download = false)
                status(t(R.string.recording_started))
            }
            .setNegativeButton(t(R.string.cancel), null).show()
    }
}

/** Downloads a film or episode through RecordingService; an episode may bring the rest of its season. */
fun MainActivity.downloadMedia(channel: Channel) {
    // Downloads pass the same licence gate as playback.
    if (!playbackAllowed(channel)) { licenseForm(); return }
    // A channel whose source is no longer configured cannot be downloaded.
    val source = sources.firstOrNull { it.id == channel.sourceId } ?: return status(t(R.string.source_required))
    if (RecordingService.active) return stopFirst()
    // Accepting stores the permission on the source, saves the sources and calls downloadMedia
    // again, so every check runs once more.
    if (!source.downloadsAllowed) {
        AlertDialog.Builder(this).setTitle(t(R.string.download_permission_title)).setMessage(t(R.string.download_permission_note))
            .setPositiveButton(t(R.string.download_permission_accept)) { _, _ ->
                source.downloadsAllowed = true
                playlistStore.save(sources)
                status(t(R.string.downloads_allowed))
                downloadMedia(channel)
            }
            .setNegativeButton(t(R.string.cancel), null).show()
        return
    }
    // Episodes of one season share their resume key up to the episode number.
    val season = lastEpisodes?.second.orEmpty().filter {
        // A blank series id yields an empty season, which leads to a single download. For example,
        // resume keys "x:y:3" and "x:y:4" share "x:y" and fall in the same season.
        channel.parentSeriesId.isNotBlank() && it.parentSeriesId == channel.parentSeriesId &&
            it.resumeKey.substringBeforeLast(':') == channel.resumeKey.substringBeforeLast(':')
    }
    withRecordingFolder { folder ->
        if (season.size < 2) return@withRecordingFolder downloadQueue(listOf(channel), folder)
        AlertDialog.Builder(this).setTitle(t(R.string.download_media))
            .setItems(arrayOf(t(R.string.download_episode), t(R.string.download_episodes))) { _, which ->
                downloadQueue(if (which == 0) listOf(channel) else season, folder)
            }.show()
    }
}

/** Downloads one item after the other: the service runs one capture at a time. */
private fun MainActivity.downloadQueue(items: List<Channel>, folder: String) {
    status(t(R.string.download_started))
    lifecycleScope.launch {
        for (item in items) {
            // A fresh object is used so the identity check below notices any status the service
            // publishes, even one equal in value.
            val marker = RecordingStatus(R.string.download_started)
            RecordingService.status.value = marker
            capture(item, folder, download = true)
            // A start the service refuses changes nothing; then the queue ends.
            withTimeoutOrNull(10_000) { while (!RecordingService.active && RecordingService.status.value === marker) delay(100) }
            // Polls every half second until the current capture ends.
            while (RecordingService.active) delay(500)
            // Any result other than a saved download, such as a failure or a manual stop, ends the
            // queue.
            if (RecordingService.status.value.id != R.string.download_saved) break
        }
    }
}

/**
 * Started as a foreground service with the stream URL, the folder, the title and whether this is a
 * download or a live recording.
 */
private fun MainActivity.capture(channel: Channel, folder: String, download: Boolean) = ContextCompat.startForegroundService(this,
    Intent(this, RecordingService::class.java).putExtra(RecordingService.URL, channel.url).putExtra(RecordingService.FOLDER, folder)
        .putExtra(RecordingService.TITLE, channel.name).putExtra(RecordingService.DOWNLOAD, download))

/** The stop action of the recording notification, sent from the app. */
fun MainActivity.stopCapture() {
    // A plain start with the STOP action, the same request the notification's stop action makes.
    startService(Intent(this, RecordingService::class.java).setAction(RecordingService.STOP))
}

private fun MainActivity.stopFirst() {
    AlertDialog.Builder(this).setTitle(t(R.string.recording_running)).setMessage(t(R.string.stop_recording_first))
        .setPositiveButton(t(R.string.stop_recording)) { _, _ -> stopCapture() }
        .setNegativeButton(t(R.string.cancel), null).show()
}

/** Runs [then] with the recording folder, asking for one first when none is chosen. */
private fun MainActivity.withRecordingFolder(then: (String) -> Unit) {
    // With a folder already chosen, [then] runs at once and no dialog is shown.
    recordingFolder()?.let { return then(it) }
    // The user chooses between picking a folder and local storage; cancelling the dialog skips
    // [then].
    AlertDialog.Builder(this).setTitle(t(R.string.no_recording_folder)).setMessage(t(R.string.choose_folder_first))
        .setPositiveButton(t(R.string.choose_recording_folder)) { _, _ -> pickRecordingFolder(then) }
        .setNeutralButton(t(R.string.use_local_storage)) { _, _ -> useLocalStorage(); then(RecordingStorage.LOCAL) }
        .show()
}

private fun MainActivity.useLocalStorage() {
    // Choosing local storage replaces any tree URI stored before.
    prefs.edit().putString(FOLDER_KEY, RecordingStorage.LOCAL).apply()
    status(t(R.string.storage_local_note))
}

private fun MainActivity.pickRecordingFolder(then: (String) -> Unit) =
    pickers.pick(this, pickers.folder, null, R.string.folder_picker_unavailable) { uri ->
        // The service writes later, outside this activity: the grant must outlive it.
        val granted = runCatching {
            // Both read and write must be persisted; if the grant fails, nothing is stored and
            // [then] is not called.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }.isSuccess
        if (!granted) return@pick status(t(R.string.folder_permission))
        // The folder is stored only after the grant succeeded, so a stored tree URI comes with a
        // persisted grant.
        prefs.edit().putString(FOLDER_KEY, uri.toString()).apply()
        then(uri.toString())
    }
