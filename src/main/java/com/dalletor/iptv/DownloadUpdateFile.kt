/*
 * Runs the blocking download and posts each reported percent to the progress bar and label through
 * the UI thread, since the caller runs it on the IO dispatcher.
 */
package com.dalletor.iptv

import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import kotlin.coroutines.CoroutineContext

internal fun MainActivity.downloadUpdateFile(
    update: AppUpdate,
    jobContext: CoroutineContext,
    progress: ProgressBar,
    label: TextView,
): File = NativeUpdater.download(this, update, jobContext) { percent ->
    runOnUiThread {
        progress.progress = percent
        label.text = t(R.string.update_downloading, percent)
    }
}
