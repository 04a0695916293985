/*
 * Checks each second whether the channel may still play and refreshes licenses every sixtieth
 * tick; once playback is disallowed, it shows the license form and ends.
 */
package com.dalletor.iptv

import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.channelLicenseWatch(activity: MainActivity, channel: Channel) {
    var ticks = 0
    while (isActive) {
        delay(1_000)
        // Refresh the license about once a minute
        if (++ticks % 60 == 0) activity.licenses.refresh()
        if (!activity.playbackAllowed(channel)) {
            activity.licenseForm()
            return
        }
    }
}
