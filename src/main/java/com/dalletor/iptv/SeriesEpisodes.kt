/*
 * Loads a series' episodes from the provider and opens them in the activity's episode library.
 */
package com.dalletor.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("unused")
suspend fun seriesEpisodes(activity: MainActivity, ch: MainActivity.Channel, source: PlaylistSource) {
    // The network fetch runs on the IO dispatcher, and execution then returns to the caller's
    // context for the UI calls.
    val episodes = withContext(Dispatchers.IO) {
        ProviderClient().episodes(source.url, source.user, source.password, ch.seriesId)
    }
    activity.episodeLibrary(ch, activity.episodeChannels(ch, episodes))
}
