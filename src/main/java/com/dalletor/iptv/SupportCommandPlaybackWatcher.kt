package com.dalletor.iptv

import androidx.media3.common.Player
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Polls until the requested channel has rendered a frame and its position has
 *  advanced, or until another channel becomes current. */
internal suspend fun supportCommandPlaybackWatcher(
    scope: CoroutineScope,
    activity: MainActivity,
    channel: MainActivity.Channel,
    rendered: Ref.BooleanRef,
    first: Ref.LongRef,
    advanced: Ref.BooleanRef
) {
    // Stops without success as soon as the current channel's identity stops matching the requested
    // one.
    while (scope.isActive && activity.currentChannel?.identity() == channel.identity()) {
        val player = activity.playerView?.player
        if (player?.playbackState == Player.STATE_READY) {
            rendered.element = activity.engine?.hasRenderedFrame == true
            // A negative value means no baseline yet, so the first ready position becomes it.
            if (first.element < 0) first.element = player.currentPosition
            // Needs more than 1.5 s of progress: baseline 2,000 ms needs a position above 3,500.
            advanced.element = player.currentPosition > first.element + 1_500
            if (rendered.element && advanced.element) return
        }
        delay(500)
    }
}
