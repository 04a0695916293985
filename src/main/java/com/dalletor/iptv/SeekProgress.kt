/*
 * After a seek request, accepts rejects positions more than two seconds from the target for up to
 * five seconds, and an accepted position clears the target.
 */
package com.dalletor.iptv

internal class SeekProgress {
    private var target: Long? = null
    private var requestedAt = 0L

    fun request(position: Long, now: Long) { target = position.coerceAtLeast(0L); requestedAt = now }
    fun accepts(position: Long, now: Long): Boolean {
        val pending = target ?: return true
        if (now - requestedAt < 5_000L && position !in pending - 2_000L..pending + 2_000L) return false
        target = null
        return true
    }
}
