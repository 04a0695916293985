/*
 * Once a minute, fetches the channel's guide and sets the player subtitle to the current programme
 * and the first programme starting later, each on its own line.
 */
package com.dalletor.iptv

import com.dalletor.iptv.MainActivity.Channel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.subtitleLoop(activity: MainActivity, channel: Channel, controls: PlayerControlsView) {
    while (isActive) {
        // Cancellation is rethrown so the loop can stop; any other failure counts as no
        // programmes.
        val programmes = try { activity.guideFor(channel) } catch (error: CancellationException) { throw error } catch (_: Exception) { emptyList() }
        val current = programmes.firstOrNull { it.isNow() }
        val next = programmes.firstOrNull { it.start > System.currentTimeMillis() }
        // A missing current or next programme drops its line, leaving one line or none.
        controls.subtitle(listOf(current?.let { "${it.timeLabel()} · ${it.title}" }, next?.let { "${activity.t(R.string.guide_next)}: ${it.title}" }).filterNotNull().joinToString("\n"))
        delay(60_000)
    }
}
