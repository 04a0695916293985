package com.dalletor.iptv

// Reports a stall when the position has not changed for 20 seconds while progress is expected.
class ProgressWatchdog {
    private var lastProgressAt = 0L
    /**
     * MIN_VALUE makes the first reported position count as progress and start the timer.
     */
    private var lastPosition = Long.MIN_VALUE

    fun reset(now: Long, position: Long) {
        lastProgressAt = now
        lastPosition = position
    }

    fun stalled(now: Long, position: Long, shouldProgress: Boolean): Boolean {
        // The timer keeps resetting while progress isn't expected, so pauses never count as
        // stalls.
        if (!shouldProgress || position != lastPosition) reset(now, position)
        return shouldProgress && now - lastProgressAt >= 20_000
    }
}
