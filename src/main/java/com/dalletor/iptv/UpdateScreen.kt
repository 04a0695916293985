/*
 * Checks for a newer app version, offers it, downloads it with a progress dialog and hands the
 * file to the system installer. checkForUpdate fetches the update record on the IO dispatcher and
 * compares its versionCode with the installed one. It then consults UpdatePolicy and the licences
 * before any dialog appears. "Later" stores the offered code and a deadline in prefs, and the next
 * check passes both to UpdatePolicy.snoozed. A download keeps its job in nativeUpdateJob and its
 * dialog in downloadDialog for downloadUpdate to use, and installReadyUpdate later reads readyApk.
 */
package com.dalletor.iptv

import android.content.ActivityNotFoundException
import android.os.Build
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; "Later" sets the snooze deadline this far past the
 * current time.
 */
private const val SNOOZE_MS = 24 * 60 * 60 * 1000L

/**
 * Reads the latest update record and offers it when it is newer, fits this Android and the licence's
 * update period. The quiet check at start shows nothing but an offer, and not one the user put off.
 */
suspend fun MainActivity.checkForUpdate(userInitiated: Boolean = false) {
    if (userInitiated) status(t(R.string.checking_updates))
    // CancellationException is rethrown so that cancelling the calling coroutine is not reported
    // as a failed check; any other error ends the check, with a message only when the user asked
    // for it.
    val update = try { withContext(Dispatchers.IO) { LatestUpdateAction(this@checkForUpdate)() } }
    catch (error: CancellationException) { throw error }
    catch (_: Exception) { if (userInitiated) status(t(R.string.update_failed)); return }
    val installed = packageManager.getPackageInfo(packageName, 0)
    @Suppress("DEPRECATION") val current = installed.versionCode
    val sdk = Build.VERSION.SDK_INT
    // Snooze state is read only when a record exists, using 0 when no code or deadline has been
    // stored; UpdatePolicy decides what those values mean.
    val snoozed = update != null && UpdatePolicy.snoozed(update.versionCode, prefs.getInt("update_snoozed_code", 0),
        prefs.getLong("update_snoozed_until", 0L), System.currentTimeMillis())
    // The first matching branch wins: with installed and offered codes both 120, the first branch
    // answers, and the policy is never consulted. Every branch but the last speaks only when the
    // user asked. If notify returns false, nothing is shown.
    when {
        update == null || update.versionCode <= current -> if (userInitiated) status(t(R.string.update_current, installed.versionName))
        !UpdatePolicy.available(update, current, sdk) -> if (userInitiated) status(t(R.string.update_requires_android, update.minSdk))
        !licenses.updatesAllowed(update.publishedEpoch) -> if (userInitiated) status(t(R.string.license_updates_expired))
        // Only "Later" writes the snoozed code and a deadline of now plus one day.
        UpdatePolicy.notify(userInitiated, snoozed) -> AlertDialog.Builder(this)
            .setTitle(t(R.string.update_available, update.versionName))
            .setMessage(t(R.string.update_message, update.versionName))
            .setPositiveButton(t(R.string.update_download)) { _, _ -> startUpdateDownload(update) }
            .setNegativeButton(t(R.string.update_later)) { _, _ ->
                prefs.edit().putInt("update_snoozed_code", update.versionCode)
                    .putLong("update_snoozed_until", System.currentTimeMillis() + SNOOZE_MS).apply()
            }.show()
    }
}

/** Downloads and verifies [update] with a progress dialog; downloadUpdate takes it from there. */
private fun MainActivity.startUpdateDownload(update: AppUpdate) {
    // A non-null job means a download is already running, so a second tap starts nothing.
    if (nativeUpdateJob != null) return
    val label = TextView(this).apply { text = t(R.string.update_downloading, 0) }
    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    val box = dialogColumn(16, label, progress)
    // The dialog cannot be dismissed by back or an outside tap; only its Cancel button closes it,
    // and that button also cancels the download job.
    downloadDialog = AlertDialog.Builder(this).setView(box).setCancelable(false)
        .setNegativeButton(t(R.string.cancel)) { _, _ -> nativeUpdateJob?.cancel() }.show()
    nativeUpdateJob = lifecycleScope.launch { downloadUpdate(update, progress, label) }
}

/** Hands the verified download to the system installer, once this app may install packages. */
fun MainActivity.installReadyUpdate() {
    // With no ready file, or a path that is not a regular file, this returns silently.
    val apk = readyApk?.takeIf { it.isFile } ?: return
    // From Android O (API 26) on, installing needs the user's permission to install unknown apps;
    // without it only a failure status is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
        status(t(R.string.update_install_failed)); return
    }
    // ActivityNotFoundException is a subclass of Exception, so its handler has to come before the
    // general one to get its own message.
    try { NativeUpdater.install(this, apk) }
    catch (_: ActivityNotFoundException) { status(t(R.string.update_no_browser)) }
    catch (_: Exception) { status(t(R.string.update_install_failed)) }
}
