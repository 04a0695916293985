/*
 * Clears the VOD cache off the main thread, then reports success with a status message.
 */
package com.dalletor.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun settingsMenuCacheClear(activity: MainActivity) {
    try {
        withContext(Dispatchers.IO) { VodCache.clear(activity) }
        activity.status(activity.t(R.string.cache_cleared))
    } finally {
        activity.cacheBusy = false
    }
}
