package com.dalletor.iptv

import android.content.Context
import android.os.SystemClock
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * Load timings for diagnostics: catalogue operations and library opens, from the click to the
 * first drawn frame. Only operation and section names and durations are kept, at most [KEEP]
 * lines, newest first.
 */
object PerfTrace {
    private const val KEEP = 40
    /** Catalogue operations at or above this many milliseconds are also written to the event log. */
    private const val SLOW_DB_MS = 250L

    private val timings = ArrayDeque<String>()
    /** Catalogue operations in progress, outermost first; nested ones (COUNTS → VALID_SOURCES) stack up. */
    private val running = mutableListOf<String>()

    /** The library open that was started last; the watchdog blames stalls on it until it finishes. */
    @Volatile var currentOpen: LibraryOpen? = null
        private set

    /**
     * One library open, timed phase by phase. Creating it makes it the [currentOpen]; each phase is
     * the time since the previous mark.
     */
    class LibraryOpen(val section: String) {
        private val started = SystemClock.elapsedRealtime()
        private var mark = started
        private val phases = mutableListOf<Pair<String, Long>>()
        @Volatile var finished = false
            private set

        init { currentOpen = this }

        @Synchronized fun phase(name: String) {
            val now = SystemClock.elapsedRealtime()
            phases += name to now - mark
            mark = now
        }

        @Synchronized internal fun finish(): Pair<Long, List<Pair<String, Long>>> {
            finished = true
            return (SystemClock.elapsedRealtime() - started) to phases.toList()
        }
    }

    /** Runs one catalogue operation and times it; [busyOperation] names it while it runs. */
    fun <T> dbOp(context: Context, name: String, block: () -> T): T {
        val started = SystemClock.elapsedRealtime()
        synchronized(running) { running += name }
        try {
            return block()
        } finally {
            synchronized(running) { running.removeAt(running.lastIndexOf(name)) }
            val elapsed = SystemClock.elapsedRealtime() - started
            if (elapsed >= SLOW_DB_MS) {
                keep("DB $name $elapsed ms")
                Diagnostics.record(context, "catalogue_slow_operation", mapOf("operation" to name, "elapsed_ms" to elapsed))
            }
        }
    }

    /** The outermost catalogue operation running now, or NONE. */
    fun busyOperation(): String = synchronized(running) { running.firstOrNull() } ?: "NONE"

    /**
     * Ends [open] once its first frame is drawn and records it. [busyAtClick] is what
     * [busyOperation] answered when the user opened the section.
     */
    fun finishOpen(activity: Context, open: LibraryOpen, items: Int, busyAtClick: String) {
        // Only the first call counts, should a second frame callback arrive.
        if (open.finished) return
        val (total, phases) = open.finish()
        val section = open.section.uppercase(Locale.ROOT)
        keep("$section $total ms, $items items: " + phases.joinToString(", ") { (name, ms) -> "$name $ms" } +
            if (busyAtClick != "NONE") " (busy at click: $busyAtClick)" else "")
        Diagnostics.record(
            activity,
            "library_open_timing",
            mapOf("section" to section, "total_ms" to total, "items" to items, "busy_at_click" to busyAtClick) +
                phases.associate { (name, ms) -> "${name}_ms" to ms }
        )
    }

    /** Newest first, one line per record. */
    fun summary(): String = synchronized(timings) {
        if (timings.isEmpty()) "None recorded\n" else timings.joinToString("\n", postfix = "\n")
    }

    private fun keep(line: String) = synchronized(timings) {
        timings.addFirst(line)
        while (timings.size > KEEP) timings.removeLast()
    }
}
