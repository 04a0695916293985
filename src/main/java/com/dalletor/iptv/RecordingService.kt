/*
 * Captures a direct HTTP(S) video stream into a user-chosen storage folder while running as a
 * foreground service. onStartCommand checks the intent extras and launches one IO coroutine that
 * opens an OkHttp call, reads the first bytes to pick TS, MP4 or MKV, and copies the body into a
 * ".partial" file, which it may rename at the end. The companion's active flag and status flow are
 * shared with the rest of the app, and the call and stopping fields are shared between the
 * coroutine and the stop paths. A STOP intent, a timeout or onDestroy sets stopping and cancels
 * the call, and the coroutine's finally block then cleans up and stops the service.
 */
package com.dalletor.iptv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.documentfile.provider.DocumentFile

import java.io.BufferedInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Owns stream capture outside Activity lifetime while a foreground notification with a stop action makes the work explicit to the user.
 */
class RecordingService : Service() {
    /**
     * Intent keys: callers must supply URL and FOLDER, while TITLE and DOWNLOAD are optional.
     */
    companion object {
        const val STOP = "com.dalletor.iptv.STOP_RECORDING"
        const val FOLDER = "folder"
        const val URL = "url"
        const val DOWNLOAD = "download"
        const val TITLE = "title"
        private const val CHANNEL = "recording"
        private const val ID = 41

        /**
         * Only onStartCommand sets this to true, and the coroutine's finally block or onDestroy
         * clears it, so a start request that arrives during a capture is ignored.
         */
        @Volatile var active = false
            private set
        /**
         * Holds a string id plus its arguments rather than text, so observers format the message
         * in their current language.
         */
        val status = MutableStateFlow(RecordingStatus(R.string.recording_idle))
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var task: Job? = null
    private var call: Call? = null
    /**
     * The main thread writes this and the IO loop reads it. It also lets the catch block report a
     * user stop, because cancelling the call makes the blocking execute or read throw.
     */
    @Volatile private var stopping = false

    private fun tx(id: Int, vararg args: Any?) = AppLanguage.wrap(this).getString(id, *args)
    /**
     * state only publishes to status, while update also reposts the notification with the same
     * message.
     */
    private fun state(id: Int, vararg args: Any?) { status.value = RecordingStatus(id, args.toList()) }
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguage.wrap(newBase))
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, tx(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW),
            )
    }
    override fun onBind(intent: Intent?) = null

    private fun notification(text: String): Notification {
        // Request codes 1 and 2 keep the two PendingIntents distinct. The stop action sends STOP
        // back to this service, where onStartCommand routes it to stopRecording.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, RecordingService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val open = PendingIntent.getActivity(
            this,
            2,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(tx(R.string.recording_notification)).setContentText(text)
            .setContentIntent(open).setOngoing(true)
            .addAction(android.R.drawable.ic_media_pause, tx(R.string.stop), stop).build()
    }

    private fun update(id: Int, vararg args: Any?) {
        state(id, *args)
        getSystemService(NotificationManager::class.java).notify(ID, notification(tx(id, *args)))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP is checked before active, so a stop request always gets through even while a
        // capture is running.
        if (intent?.action == STOP) { stopRecording(); return START_NOT_STICKY }
        if (active) return START_NOT_STICKY
        val url = intent?.getStringExtra(URL)
        val folder = intent?.getStringExtra(FOLDER)
        if (intent == null || url == null || folder == null) { stopSelf(); return START_NOT_STICKY }
        val rawTitle = intent.getStringExtra(TITLE) ?: tx(R.string.recording)
        if (!ProviderUrls.isWeb(url)) { stopSelf(); return START_NOT_STICKY }
        val download = intent.getBooleanExtra(DOWNLOAD, false)
        // active is set before startForeground and the launch, so a second start that arrives
        // right away is rejected.
        active = true
        stopping = false
        startForeground(ID, notification(tx(R.string.recording_preparing)))
        task = scope.launch {
            // The name stem is the cleaned title plus a local timestamp from the pattern
            // yyyyMMdd-HHmmss, with the Locale.ROOT digits kept stable.
            val stem = RecordingFormat.safeName(rawTitle) + "-" +
                SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
            var partial: DocumentFile? = null
            var extension: String? = null
            var written = 0L
            var complete = false
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                    .followSslRedirects(false).build()
                val current = client.newCall(Request.Builder().url(url)
                    .header("User-Agent", "ExampleIPTV/0.2.3").build())
                // The call is stored so that stopRecording and onDestroy can cancel the blocking
                // execute or read from the main thread.
                call = current
                current.execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    val body = response.body
                    val raw = body?.byteStream() ?: error("Geen videodata")
                    val source = if (raw is BufferedInputStream) raw else BufferedInputStream(raw, 8 * 1024)
                    // The first bytes are sniffed to pick the container format.
                    val header = ByteArray(564)
                    var headerRead = 0
                    // A single read may return fewer bytes than asked, so the loop keeps reading
                    // until the buffer is full or the stream ends. headerRead counts how many
                    // bytes are valid.
                    while (headerRead < header.size) {
                        val count = source.read(header, headerRead, header.size - headerRead)
                        if (count < 0) break
                        headerRead += count
                    }
                    extension = RecordingFormat.extension(response.header("Content-Type") ?: "", header.copyOf(headerRead))
                    // A null extension becomes an IllegalArgumentException, which the catch block
                    // reports as recording_unsupported. Failures from check and error are reported
                    // as interrupted instead.
                    val ext = extension ?: throw IllegalArgumentException(
                        "Alleen directe TS-, MP4- en MKV-streams; HLS/DASH-opname is nog niet ondersteund"
                    )
                    val directory = RecordingStorage.directory(this@RecordingService, folder)
                        ?: error("Map niet beschikbaar")
                    val mime = when (ext) { "ts" -> "video/mp2t"; "mp4" -> "video/mp4"; else -> "video/x-matroska" }
                    // The capture is written under a ".partial" name, and only the finally block
                    // may give it its final name.
                    partial = directory.createFile(mime, "$stem.partial.$ext") ?: error("Map niet schrijfbaar")
                    val contentLength = response.body?.contentLength() ?: -1L
                    // The header bytes have already been taken from the stream, so they are
                    // written first to keep the file complete from byte 0.
                    contentResolver.openOutputStream(partial!!.uri, "w")!!.use { output ->
                        output.write(header, 0, headerRead)
                        written += headerRead.toLong()
                        val buffer = ByteArray(64 * 1024)
                        var lastUpdate = 0L
                        while (!stopping && isActive) {
                            val count = source.read(buffer)
                            // If contentLength is 1000 and the stream ends at written 1000, the
                            // capture is complete. If it ends at 800, it is not, and it is
                            // reported as partial. An unknown length (-1) counts as complete
                            // whenever the stream ends.
                            if (count < 0) { complete = written == contentLength || contentLength < 0; break }
                            output.write(buffer, 0, count)
                            written += count.toLong()
                            val now = SystemClock.elapsedRealtime()
                            // Updates are limited to one every 2 seconds. lastUpdate starts at 0,
                            // so the first chunk updates right away.
                            if (now - lastUpdate > 2_000) {
                                lastUpdate = now
                                if (download && contentLength > 0)
                                    // With 52,428,800 bytes written of 104,857,600, this reports
                                    // 50% and 50 MB. coerceAtMost stops a body longer than its
                                    // declared length from going past 100.
                                    update(R.string.download_progress, ((written * 100) / contentLength).coerceAtMost(100).toInt(), written / 1024 / 1024)
                                else update(R.string.recording_progress, written / 1024 / 1024, rawTitle)
                            }
                        }
                    }
                    if (complete) {
                        state(if (download) R.string.download_saved else R.string.recording_saved, written / 1024 / 1024)
                    } else if (stopping) state(R.string.recording_stopped, written / 1024 / 1024)
                    else state(R.string.recording_partial)
                }
            } catch (error: Exception) {
                // A stop causes a cancelled call to throw, so the stop is checked first to avoid
                // reporting it as an error.
                if (stopping) state(R.string.recording_stopped, written / 1024 / 1024)
                else if (error is IllegalArgumentException) state(R.string.recording_unsupported)
                else state(R.string.recording_interrupted)
            } finally {
                // A stopped TS capture is still playable, so it keeps its final name.
                if (complete || (stopping && extension == "ts")) partial?.renameTo("$stem.$extension")
                // These steps run on success, failure and stop alike, which frees the service for
                // the next start.
                active = false
                call = null
                ServiceCompat.stopForeground(this@RecordingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun stopRecording() {
        stopping = true
        call?.cancel()
        // If no capture was launched, nothing else will call stopSelf, so it is called here.
        // Otherwise the coroutine's finally block calls it.
        if (task == null) stopSelf()
    }

    /**
     * The system calls this when the foreground service runs out of its allowed time, and it is
     * handled like a user stop.
     */
    override fun onTimeout(startId: Int, fgsType: Int) { stopRecording() }

    /**
     * Cancelling the scope ends the coroutine, and active is cleared here as well in case the
     * finally block has not yet run.
     */
    override fun onDestroy() { stopping = true; call?.cancel(); scope.cancel(); active = false; super.onDestroy() }
}
