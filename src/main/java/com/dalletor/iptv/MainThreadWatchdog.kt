/*
 * A background daemon thread checks that the main looper stays responsive by posting a no-op to
 * it, polling every 50 ms until it runs, and taking one snapshot of the main thread's stack once
 * the wait reaches STALL_MS. When a round trip took at least STALL_MS, it records a Diagnostics
 * event with the open PerfTrace section and busy operation. It also keeps the newest stall texts
 * in memory and rewrites them all to diagnostics/stalls.txt under filesDir, which report reads
 * back.
 */
package com.dalletor.iptv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

/**
 * Watchdog die de main/UI-thread bewaakt.
 *
 * Deze watchdog post elke [TICK_MS] een ping naar de main-thread. Komt die ping
 * niet binnen binnen [STALL_MS], dan dumpt hij de stack van de main-thread.
 * De laatste hangdumps worden ook weggeschreven naar diagnostics/stalls.txt
 * zodat [report] ze kan teruggeven.
 */
object MainThreadWatchdog {

    private const val TICK_MS = 200L
    private const val STALL_MS = 500L

    /**
     * Once set, later start calls return at once.
     */
    @Volatile private var started = false
    /**
     * Holds stall texts newest first, at most six, and is only touched inside synchronized blocks
     * on itself.
     */
    private val stalls = ArrayDeque<String>()

    fun start(context: Context) {
        if (started) return
        started = true
        val app = context.applicationContext
        val handler = Handler(Looper.getMainLooper())

        val thread = Thread({
            while (true) {
                // A new flag each round is set by the posted runnable on the main thread, and
                // AtomicBoolean makes that write visible to this polling thread.
                val acked = AtomicBoolean(false)
                val sentAt = SystemClock.elapsedRealtime()
                handler.post { acked.set(true) }

                // Poll met korte slaap zodat een hang vroeg en in detail gevangen wordt.
                var capture: String? = null
                // This only exits when the main thread runs the posted runnable, so during a long
                // hang the thread stays here and keeps sleeping.
                while (!acked.get()) {
                    try {
                        Thread.sleep(50)
                    } catch (e: InterruptedException) {
                        // An interrupt ends the watchdog thread for good.
                        return@Thread
                    }
                    val waited = SystemClock.elapsedRealtime() - sentAt
                    // The stack is taken at most once per ping, at the first poll past 500 ms (for
                    // example at about 500 to 550 ms), so it shows what the main thread is doing
                    // while still blocked.
                    if (capture == null && waited >= STALL_MS) {
                        capture = try {
                            Looper.getMainLooper().thread.stackTrace
                                .take(14)
                                .joinToString("\n") { "  ${it.className}.${it.methodName}:${it.lineNumber}" }
                        } catch (e: Throwable) {
                            "  (stack unavailable)"
                        }
                    }
                }

                // This is measured after the ack, so it is the full hang length; a 1200 ms block
                // records about 1200 even though the stack was taken near 500.
                val stalled = SystemClock.elapsedRealtime() - sentAt
                if (stalled >= STALL_MS) {
                    // Waarschijnlijke oorzaak: op welk tijdvak stond de open-trace.
                    val open = PerfTrace.currentOpen
                    val phase = when {
                        open == null || open.finished -> "NONE"
                        else -> open.section.uppercase()
                    }
                    // Structureel vastleggen in de diagnostics-timeline.
                    Diagnostics.record(
                        app,
                        "main_thread_stall",
                        mapOf(
                            "stall_ms" to stalled,
                            "during_open" to phase,
                            "db_busy" to PerfTrace.busyOperation()
                        )
                    )
                    synchronized(stalls) {
                        // The capture can be null when the ack arrives just before the 500 ms poll
                        // but the measurement lands past it; the entry then has an empty stack
                        // part.
                        stalls.addFirst("Hapering ${stalled} ms (tijdens openen: $phase)\n${capture ?: ""}")
                        while (stalls.size > 6) stalls.removeLast()
                    }
                    // Persisteer zodat report() dit kan teruggeven.
                    try {
                        val file = File(app.filesDir, "diagnostics/stalls.txt")
                        file.parentFile?.mkdirs()
                        // The whole deque is rewritten each time, so the file holds the same at
                        // most six entries separated by blank lines; write errors are swallowed.
                        val text = synchronized(stalls) { stalls.joinToString("\n\n") }
                        file.writeText(text)
                    } catch (_: Throwable) {
                    }
                }

                try {
                    // The next ping goes out TICK_MS after the previous one was acknowledged.
                    Thread.sleep(TICK_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
            }
        }, "dalletor-ui-watchdog").apply {
            // As a daemon it does not keep the process alive, and it runs at the lowest priority.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
        thread.start()
    }

    /**
     * Returns the first 12,000 characters of the stall file, or an empty string when it is missing
     * or unreadable.
     */
    fun report(context: Context): String =
        try {
            File(context.filesDir, "diagnostics/stalls.txt").readText().take(12_000)
        } catch (e: Throwable) {
            ""
        }
}
