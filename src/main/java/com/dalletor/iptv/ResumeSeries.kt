package com.dalletor.iptv

import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ResumeSeries(
    private val activity: MainActivity,
    private val parent: Channel,
    private val entry: JSONObject,
    private val source: PlaylistSource,
) {
    suspend operator fun invoke() {
        val episodes =
            withContext(Dispatchers.IO) {
                ProviderClient(source.providerZone).episodes(
                    source.url,
                    source.user,
                    source.password,
                    parent.seriesId,
                )
            }
        val displayed = activity.episodeChannels(parent, episodes)
        activity.lastEpisodes = parent to displayed
        val watched = activity.channelFromJson(entry)
        val found = displayed.indexOfFirst { it.identity() == watched.identity() }
        // If the watched episode isn't listed, indexOfFirst gives -1, so start from the first
        // episode.
        val current = found.coerceAtLeast(0)
        // An episode within the last 10 seconds counts as finished; resume with the following one.
        val finished =
            entry.optLong("duration").let { duration ->
                duration > 0L && entry.optLong("position") >= duration - 10_000L
            }
        // For a finished episode, the capped index replays the last episode instead of running
        // past the list. An unlisted episode starts the first one from 0.
        val playIndex = if (finished && found >= 0) (current + 1).coerceAtMost(displayed.lastIndex) else current
        // Example: duration 1_800_000 and position 1_795_000 reach the 1_790_000 threshold, so
        // play the next episode from 0.
        val start = if (finished || found < 0) 0L else entry.optLong("position")
        activity.play(displayed[playIndex], start)
    }
}
