package com.dalletor.iptv

/**
 * Number of days left in a trial, rounded up and capped at 7.
 */
object TrialPolicy {
    fun daysLeft(now: Long, until: Long): Int {
        if (until <= now) return 0
        val remaining = until - now
        // Counts started days: 90_000 seconds left gives 2, never above 7.
        return (remaining / 86_400L + if (remaining % 86_400L > 0L) 1 else 0)
            .coerceAtMost(7L).toInt()
    }
}
