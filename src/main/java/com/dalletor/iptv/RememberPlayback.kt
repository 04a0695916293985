/*
 * Every 15 seconds, saves the engine's position and duration for the channel, only while it is
 * still the current channel; ticks without an engine are skipped.
 */
package com.dalletor.iptv

import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.rememberPlayback(activity: MainActivity, channel: Channel) {
    while (isActive) {
        delay(15_000)
        val engine = activity.engine ?: continue
        if (activity.currentChannel?.identity() == channel.identity()) {
            activity.remember(channel, engine.position, engine.duration)
        }
    }
}
