/*
 * Keeps a small JSON-lines event log under the app's files directory and builds plain-text reports
 * from it. record validates and serializes an event on the caller's thread, then hands the append
 * to a single daemon writer thread. Appending, report building and clearing all lock the object's
 * monitor. report, screenReport and clear first wait for queued writes through flush. initialize
 * installs a crash handler that writes synchronously and then chains to the previous handler, logs
 * process start, and on Android R and later logs recent exit reasons from a background thread.
 */
package com.dalletor.iptv

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object Diagnostics {
    /**
     * The log is trimmed to its last 150 lines once it is larger than this many bytes or has
     * MAX_LINES lines.
     */
    private const val MAX_BYTES = 128 * 1024
    private const val MAX_LINES = 200
    internal val session = UUID.randomUUID().toString()
    /**
     * With one thread, queued appends run in submission order. The thread is a daemon, so it does
     * not keep the process alive.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "dalletor-diagnostics").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    private fun file(context: Context) =
        File(context.filesDir, "diagnostics/events.jsonl").also { it.parentFile?.mkdirs() }

    /**
     * Events that fail validation are dropped silently. The application context is queued so the
     * task does not hold an Activity. If the executor rejects the task, the line is written on the
     * caller's thread instead.
     */
    fun record(context: Context, event: String, values: Map<String, Any?> = emptyMap()) {
        val line = build(event, values) ?: return
        val safeContext = context.applicationContext ?: context
        try { writer.execute { append(safeContext, line) } } catch (_: Throwable) { append(safeContext, line) }
    }

    /**
     * Used by the crash handler because the process may die before a queued task runs.
     */
    private fun recordNow(context: Context, event: String, values: Map<String, Any?> = emptyMap()) {
        build(event, values)?.let { append(context, it) }
    }

    private fun build(event: String, values: Map<String, Any?>): String? {
        return try {
            // Event names must be 1–48 lowercase letters or underscores. For example,
            // "process_start" passes and "Start" is rejected.
            if (!event.matches(Regex("[a-z_]{1,48}"))) return null
            val json = JSONObject()
                .put("utc", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
                .put("event", event).put("version", BuildConfig.VERSION_NAME)
            // Keys must be 1–40 lowercase letters or underscores. Values must be numbers,
            // booleans, or strings of 1–80 uppercase letters, digits and underscores. So "ANR" is
            // kept, while "movie" and null values are dropped.
            values.forEach { (key, value) -> if (key.matches(Regex("[a-z_]{1,40}")) && (value is Number || value is Boolean || (value as? String)?.matches(Regex("[A-Z0-9_]{1,80}")) == true)) json.put(key, value) }
            val runtime = Runtime.getRuntime()
            json.put("heap_used_kb", (runtime.totalMemory() - runtime.freeMemory()) / 1024)
                .put("heap_max_kb", runtime.maxMemory() / 1024)
            // at_ms comes from the monotonic time since boot. ui_thread describes the thread that
            // called record, because build runs before the hand-off.
            json.put("at_ms", SystemClock.elapsedRealtime()).put("ui_thread", Looper.myLooper() == Looper.getMainLooper())
            json.toString()
        } catch (_: Throwable) { null }
    }

    @Synchronized private fun append(context: Context, line: String) {
        try {
            val target = file(context)
            // Example: a file of exactly 200 lines is rewritten to its last 150 lines, so after
            // this append it holds 151.
            if (target.exists() && (target.length() > MAX_BYTES || target.readLines().size >= MAX_LINES)) {
                target.writeText(target.readLines().takeLast(150).joinToString("\n", postfix = "\n"))
            }
            target.appendText(line + "\n")
        } catch (_: Throwable) {}
    }

    fun initialize(app: Application) {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // The upper-cased simple class name fits the value filter. A class with an empty
                // simple name loses the type field.
                recordNow(app, "uncaught_crash", mapOf("type" to throwable.javaClass.simpleName.uppercase(Locale.ROOT)))
                // Keeps the top 24 frames as class.method:line with no exception message. Each
                // crash overwrites the previous file.
                throwable.stackTrace.take(24).joinToString("\n") { "${it.className}.${it.methodName}:${it.lineNumber}" }.let { File(app.filesDir, "diagnostics/last-crash.txt").writeText("${throwable.javaClass.name}\n$it") }
            } catch (_: Throwable) {}
            // The previous handler is captured before replacement so that normal crash handling
            // still runs after logging.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        record(app, "process_start", mapOf("android_sdk" to Build.VERSION.SDK_INT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Thread({
            try {
                // A pid of 0 asks for exits of any pid, capped at the 3 most recent. Nothing is
                // deduplicated, so the same exit can be logged again on later starts.
                val exits = app.getSystemService(ActivityManager::class.java).getHistoricalProcessExitReasons(app.packageName, 0, 3)
                exits.forEach { exit -> record(app, "previous_process_exit", mapOf(
                    "reason" to when (exit.reason) {
                        // These names fit the uppercase value filter. Any other reason becomes
                        // OTHER, and reason_code keeps the raw number.
                        ApplicationExitInfo.REASON_ANR -> "ANR"
                        ApplicationExitInfo.REASON_CRASH -> "JAVA_CRASH"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
                        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
                        else -> "OTHER"
                    },
                    "reason_code" to exit.reason, "exit_at_ms" to exit.timestamp,
                    "pss_kb" to exit.pss, "rss_kb" to exit.rss
                )) }
            } catch (_: Exception) {}
        }, "dalletor-exit-history").apply { isDaemon = true }.start()
    }

    private fun graphics(context: Context): String {
        return try {
            val metrics = context.resources.displayMetrics
            val display = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)
            // Example: "3840x2160 @ 60.00 Hz". Locale.ROOT keeps the decimal point as a dot.
            val mode = display?.mode?.let { "${it.physicalWidth}x${it.physicalHeight} @ ${"%.2f".format(Locale.ROOT, it.refreshRate)} Hz" } ?: "Unavailable"
            // Only an Activity context has a window, so other contexts report "Unavailable".
            val window = (context as? Activity)?.window?.decorView
            val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else "Not reported on this Android version"
            val design = if (VisualStyle.original) "WATERFRONT_${VisualStyle.palette.name}" else "COMPATIBILITY"
            "Display profile: SELECTABLE_SURFACE_TEXTURE_RGBA8\n" +
                "Design: $design\n" +
                "Graphics hardware: ${Build.HARDWARE}\n" +
                "SoC: $soc\n" +
                "CPU ABIs: ${Build.SUPPORTED_ABIS.joinToString(", ")}\n" +
                "UI viewport: ${metrics.widthPixels}x${metrics.heightPixels} / ${metrics.densityDpi} dpi\n" +
                "Physical display mode: $mode\n" +
                "Requested full-screen video output: ${VideoOutputSettings.label(context)}\n" +
                "Window hardware acceleration: ${window?.isHardwareAccelerated ?: "Unavailable"}"
        } catch (_: Throwable) { "Display information unavailable" }
    }

    // Waits briefly for queued writes to reach the log file.
    private fun flush() { try { writer.submit(Runnable {}).get(1500, TimeUnit.MILLISECONDS) } catch (_: Throwable) {} }
    /**
     * flush runs before taking the lock. Inside it, the writer's synchronized append would block
     * until the 1.5 s timeout.
     */
    fun report(context: Context): String { flush(); return reportLocked(context) }

    @Synchronized private fun reportLocked(context: Context): String {
        // Keeps only the last MAX_BYTES characters. A missing file yields an empty section.
        val events = try { file(context).readText().takeLast(MAX_BYTES) } catch (_: Throwable) { "" }
        val crash = try { File(context.filesDir, "diagnostics/last-crash.txt").readText().take(16_000) } catch (_: Throwable) { "" }
        return "DalleTor diagnostic report\nVersion: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
            "Android SDK: ${Build.VERSION.SDK_INT}\nDevice: ${Build.MANUFACTURER} ${Build.MODEL}\n" +
            "Free app storage MiB: ${context.filesDir.usableSpace / 1024 / 1024}\n${graphics(context)}\n\n" +
            "No account credentials, media titles or stream URLs are collected.\n\nLoad timings:\n${PerfTrace.summary()}\nUI stalls:\n${MainThreadWatchdog.report(context)}\n\n$events\n" +
            "Last Java crash (class and frames only):\n$crash"
    }

    fun screenReport(context: Context): String { flush(); return screenReportLocked(context) }

    @Synchronized private fun screenReportLocked(context: Context): String {
        // Keeps only lines that parse as JSON and carry the current version name. Malformed lines
        // are dropped.
        val events = try { file(context).readLines().filter(String::isNotBlank) } catch (_: Throwable) { emptyList<String>() }
            .filter { try { JSONObject(it).optString("version") == BuildConfig.VERSION_NAME } catch (_: Throwable) { false } }
        val timed = PerfTrace.summary()
        val stalls = MainThreadWatchdog.report(context).ifBlank { "Geen haperingen gemeten.\n" }
        // Example: with 45 matching events, events 16–45 are shown with event 45 first.
        val recent = events.takeLast(30).asReversed().joinToString("\n\n")
        // Calling reportLocked here is allowed because the monitor is re-entrant on the same
        // thread.
        return "Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n\n" +
            "=== Laadtijden (laatste eerst) ===\n$timed\n" +
            "=== Haperingen van het scherm ===\n$stalls\n\nLatest events first\n\n$recent\n\n--- Full diagnostic report ---\n${reportLocked(context)}"
    }

    fun clear(context: Context) { flush(); clearLocked(context) }

    @Synchronized private fun clearLocked(context: Context) {
        file(context).delete()
        File(context.filesDir, "diagnostics/last-crash.txt").delete()
        File(context.filesDir, "diagnostics/stalls.txt").delete()
        // This write is queued and runs only after the lock is released, so the recreated log
        // starts with this event.
        record(context, "log_cleared")
    }
}
