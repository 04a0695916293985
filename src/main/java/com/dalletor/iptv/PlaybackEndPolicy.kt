package com.dalletor.iptv

/**
 * What the compatible player does when LibVLC reports the end of a film or episode.
 */
object PlaybackEndPolicy {
    enum class Action { WAIT_FOR_SEEK, RECOVER, FINISH }

    /** An end reported more than this before the known duration is a dropped stream. */
    private const val END_MARGIN_MS = 15_000L

    /**
     * During a scrub the end is the user's doing, so the player waits for the seek. With a known
     * duration, an end more than [END_MARGIN_MS] early reconnects: at 20 min of a 90 min film it
     * recovers, at 89:50 it finishes. An unknown duration (0) always finishes.
     */
    fun action(position: Long, duration: Long, scrubbing: Boolean): Action = when {
        scrubbing -> Action.WAIT_FOR_SEEK
        duration > 0 && position < duration - END_MARGIN_MS -> Action.RECOVER
        else -> Action.FINISH
    }
}
