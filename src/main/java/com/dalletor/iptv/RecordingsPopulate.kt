/*
 * Lists the files in a recordings folder off the main thread and adds one button per file to the
 * layout. Tapping a button plays that file as a recording channel, unless a recording is already
 * in progress.
 */
package com.dalletor.iptv

import android.widget.LinearLayout
import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun populateRecordings(activity: MainActivity, folder: String, list: LinearLayout) {
    // A missing directory, a null listing or any thrown error gives an empty list; only files are
    // kept, newest first, capped at 200.
    val recordings = withContext(Dispatchers.IO) {
        runCatching {
            RecordingStorage.directory(activity, folder)?.listFiles()
                ?.filter { it.isFile }
                ?.sortedByDescending { it.lastModified() }
                ?.take(200)
                .orEmpty()
        }.getOrDefault(emptyList())
    }
    recordings.forEach { recording ->
        list.addView(
            activity.btn(recording.name ?: activity.t(R.string.recording)) {
                // Playback is refused while a recording is running, with a status message instead.
                if (RecordingService.active) {
                    activity.status(activity.t(R.string.stop_before_play))
                } else {
                    activity.play(
                        Channel(
                            name = recording.name ?: activity.t(R.string.recording),
                            url = RecordingStorage.playable(activity, recording),
                            isRecording = true
                        )
                    )
                }
            }
        )
    }
}
