package com.dalletor.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reports license usage ten seconds after start, then every five minutes while the scope is active.
 */
suspend fun CoroutineScope.reportForegroundUsage(activity: MainActivity) {
    delay(10_000)
    // The delay is cancellable, so cancelling the scope ends the wait rather than only the next
    // check.
    while (isActive) { activity.licenses.reportUsage(); delay(300_000) }
}
