/*
 * Downloads an update file off the main thread while showing progress, then installs it or, on
 * Android 8 and later without install permission, offers to open the settings page that grants it.
 * The finally block clears the download dialog and the update job reference on every exit,
 * including cancellation.
 */
package com.dalletor.iptv

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.downloadUpdate(
    update: AppUpdate,
    progress: ProgressBar,
    label: TextView
) {
    // Captured before switching dispatchers so the download can observe this coroutine's
    // cancellation.
    val jobContext = currentCoroutineContext()
    try {
        val apk = withContext(Dispatchers.IO) { downloadUpdateFile(update, jobContext, progress, label) }
        readyApk = apk
        downloadDialog?.dismiss()
        downloadDialog = null
        // Below API 26 there is no per-app install permission, so installation proceeds directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setMessage(t(R.string.update_allow_install))
                .setPositiveButton(t(R.string.update_open_settings)) { _, _ ->
                    try {
                        installPermission.launch(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                        )
                    } catch (_: Exception) {
                        // Launching the settings intent can throw, and the user then gets a
                        // failure status instead of a crash.
                        status(t(R.string.update_install_failed))
                    }
                }
                .setNegativeButton(t(R.string.cancel), null)
                .show()
        } else installReadyUpdate()
    } catch (error: CancellationException) {
        // Rethrown so a cancelled download is not reported as a failed one.
        throw error
    } catch (_: Exception) {
        status(t(R.string.update_download_failed))
    } finally {
        downloadDialog?.dismiss()
        downloadDialog = null
        nativeUpdateJob = null
    }
}
