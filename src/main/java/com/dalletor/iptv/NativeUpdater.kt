/*
 * Downloads an update APK from a URL accepted by UpdatePolicy into cache/updates as
 * player.apk.part, enforcing free-space and size limits and checking coroutine cancellation on
 * every buffer. validate then checks the SHA-256, package name, version code and signer set
 * against the installed app before the file is renamed to player.apk. Any exception during
 * download deletes both files and is rethrown. install hands the validated file to the system: on
 * API 24 and up it uses a VIEW intent with a FileProvider URI from installIntent, and below that
 * it uses a PackageInstaller session that reports to UpdateInstallReceiver.
 */
package com.dalletor.iptv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

object NativeUpdater {
    fun download(
        context: Context,
        update: AppUpdate,
        job: CoroutineContext,
        progress: (Int) -> Unit
    ): File {
        if (!UpdatePolicy.trustedUrl(update.apkUrl)) throw IllegalStateException("Check failed.")
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val minimumFreeSpace = 120L * 1024L * 1024L
        // More than 120 MiB (125,829,120 bytes) must be usable in the cache volume before anything
        // is fetched.
        if (directory.usableSpace <= minimumFreeSpace) throw IllegalStateException("Check failed.")
        val partial = File(directory, "player.apk.part")
        val destination = File(directory, "player.apk")
        // Leftovers from an earlier attempt are removed so a stale file can never be validated or
        // returned.
        partial.delete()
        destination.delete()
        try {
            // Redirects are not followed, so a 3xx reply is not successful and fails the check
            // below instead of leading to another host.
            TrustedServiceClient.get(context).newBuilder()
                .followRedirects(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.MINUTES)
                .build()
                .newCall(Request.Builder()
                    .url(update.apkUrl)
                    .header("User-Agent", "DalleTorIPTV/${BuildConfig.VERSION_NAME}")
                    .build())
                .execute()
                .use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("Check failed.")
                    val source = response.body ?: throw IllegalStateException("Required value was null.")
                    val length = source.contentLength()
                    // contentLength is -1 when the server sends no length, which passes here; the
                    // running total below then enforces the same 100 MiB (104,857,600 byte) cap.
                    if (length > 100L * 1024L * 1024L) throw IllegalStateException("Check failed.")

                    source.byteStream().use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(32 * 1024)
                            var total = 0L
                            var lastPercent = -1
                            while (true) {
                                // Throws CancellationException when the job is cancelled; the
                                // outer catch then deletes the partial file and rethrows.
                                job.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                if (total > 100L * 1024L * 1024L) throw IllegalStateException("Check failed.")
                                output.write(buffer, 0, read)
                                // For example, 52,428,800 of 104,857,600 bytes gives 50; with an
                                // unknown length the reported value stays 0.
                                val percent = if (length > 0) ((total * 100) / length).toInt() else 0
                                // progress is called only when the whole percent changes, not for
                                // every 32 KiB buffer.
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    progress(percent)
                                }
                            }
                        }
                    }
                }

            job.ensureActive()
            validate(context, partial, update)
            // The rename happens only after validation, so player.apk exists only for a checked
            // file.
            if (!partial.renameTo(destination)) throw IllegalStateException("Check failed.")
            return destination
        } catch (error: Exception) {
            partial.delete()
            destination.delete()
            throw error
        }
    }

    @Suppress("DEPRECATION")
    fun validate(context: Context, file: File, update: AppUpdate) {
        // validate is public and repeats the URL check, so the rule holds even when it is called
        // without download.
        if (!UpdatePolicy.trustedUrl(update.apkUrl)) throw IllegalStateException("Check failed.")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The hex is lowercase with two digits per byte and compared exactly, so update.sha256
        // must be lowercase hex.
        if (digest.digest().joinToString("") { "%02x".format(it) } != update.sha256) {
            throw IllegalStateException("Check failed.")
        }

        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
            ?: throw IllegalStateException("Invalid package")
        // The version code must match exactly, not merely be higher.
        if (archive.packageName != context.packageName || archive.versionCode != update.versionCode) {
            throw IllegalStateException("Check failed.")
        }
        val installed = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val installedSigners = signers(installed)
        // An empty installed signer set is rejected so that two empty sets cannot count as a
        // match.
        if (installedSigners.isEmpty() || installedSigners != signers(archive)) {
            throw IllegalStateException("Check failed.")
        }
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String> =
        info.signatures
            ?.map { it.toCharsString() }
            ?.toSet()
            ?: emptySet()

    fun install(context: Context, file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.startActivity(installIntent(context, file))
            return
        }
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(file.length())
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    FileInputStream(file).use { input -> input.copyTo(output) }
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
                val intent = Intent(context, UpdateInstallReceiver::class.java)
                // Using sessionId as the request code gives each session its own PendingIntent,
                // and FLAG_UPDATE_CURRENT refreshes its extras.
                val callback = PendingIntent.getBroadcast(
                    context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT
                ).intentSender
                session.commit(callback)
            }
        } catch (error: Exception) {
            // A failed write or commit abandons the session so it is not left open, then the error
            // is rethrown.
            installer.abandonSession(sessionId)
            throw error
        }
    }

    fun installIntent(context: Context, file: File): Intent {
        // The authority must match a FileProvider configured for this path, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the package installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
