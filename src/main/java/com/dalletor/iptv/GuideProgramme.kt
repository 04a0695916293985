/*
 * Holds one guide entry with epoch-millisecond start and end times, and helpers for live status,
 * elapsed fraction and a local HH:mm label. The companion turns guide timestamp strings into epoch
 * milliseconds.
 */
package com.dalletor.iptv

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class GuideProgramme(
    val start: Long,
    val end: Long,
    val title: String,
    val description: String = ""
) {
    /**
     * Uses a half-open interval, so the instant a programme ends it is no longer live and the next
     * one is.
     */
    fun isNow(now: Long = System.currentTimeMillis()): Boolean = start <= now && now < end

    /**
     * For example, start 1000, end 3000 and now 2000 give 0.5. The divisor is kept at least 1 so a
     * zero-length or reversed entry cannot divide by zero, and the result is clamped to 0..1
     * before and after the entry.
     */
    fun progress(now: Long = System.currentTimeMillis()): Float =
        ((now - start).toDouble() / (end - start).coerceAtLeast(1L)).coerceIn(0.0, 1.0).toFloat()

    fun timeLabel(): String {
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        return "${fmt.format(Date(start))} – ${fmt.format(Date(end))}"
    }

    companion object {
        fun parseTime(value: String, zone: String = "UTC"): Long {
            val text = value.trim()
            // Patterns are tried in order. Ones with an explicit offset come first, and zone
            // applies only to the formats without an offset. Strict, non-lenient parsing rejects
            // out-of-range fields.
            val patterns = listOf("yyyyMMddHHmmss Z", "yyyyMMddHHmm Z", "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss")
            for (pattern in patterns) {
                try {
                    val fmt = SimpleDateFormat(pattern, Locale.ROOT).apply {
                        isLenient = false
                        timeZone = TimeZone.getTimeZone(zone)
                    }
                    val pos = ParsePosition(0)
                    val parsedDate = fmt.parse(text, pos)
                    // Only accept a pattern that consumes the whole string
                    if (parsedDate != null && pos.index == text.length) return parsedDate.time
                } catch (_: Exception) {
                }
            }
            // Returns 0 when no pattern parses the whole string.
            return 0L
        }
    }
}
