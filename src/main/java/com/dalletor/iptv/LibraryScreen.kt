package com.dalletor.iptv

import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

fun MainActivity.showChannels(section: String) {
    libraryJob?.cancel()
    val open = PerfTrace.LibraryOpen(section)
    val busyAtClick = PerfTrace.busyOperation()
    val indicator = ProgressBar(this)
    val hideAdult = parental.hidden
    val loader = ShowChannelsLoader(this, open, section, null, busyAtClick, indicator, hideAdult, favoriteKeys())
    libraryJob = lifecycleScope.launch { loader.run(this) }
}

suspend fun MainActivity.keepLoadingHint(indicator: ProgressBar) = showChannelsHint(this, indicator)

fun MainActivity.legacyLibrary(section: String): List<Channel> {
    val hideAdult = parental.hidden
    val favorites = favoriteKeys()
    return channels.filter { section(it) == section && !(hideAdult && it.adult) }
        .sortedByDescending { it.identity() in favorites }
}

internal fun MainActivity.renderLibrary(section: String, items: List<Channel>, liveState: LiveBrowseState?, open: PerfTrace.LibraryOpen, busyAtClick: String) {
    val names = sources.associate { it.id to it.name }
    val holder = Ref.ObjectRef<LibraryView?>()
    val progress = history().associate { (channel, progress) -> channel.identity() to progress }
    val all = items
    val view = LibraryView(
        this, section, all, names, { favoriteKeys() },
        { channel, android -> guideFor(channel, android) },
        { channel -> openEntry(channel) },
        { channel, programme -> playProgramme(channel, programme) },
        { target -> if (target == "home") home() else if (target == "epg") showChannels("live") else showChannels(target) },
        { channel -> toggleFavorite(channel) },
        progress = progress, initialState = liveState,
    )
    holder.element = view
    show(view)
    libraryView = view
    browserSection = section
    view.viewTreeObserver.addOnPreDrawListener(RenderLibraryPreDraw(holder, open, this, all, busyAtClick))
}

/** Films and live channels play; a series opens its episodes. */
fun MainActivity.openEntry(channel: Channel) {
    if (channel.series && channel.parentSeriesId.isBlank() && channel.seriesId.isNotBlank() && !channel.url.contains("/series/")) {
        val source = sources.firstOrNull { it.id == channel.sourceId } ?: return status(t(R.string.source_required))
        lifecycleScope.launch {
            try { seriesEpisodes(this@openEntry, channel, source) } catch (error: Exception) { status(t(ProviderFailure.message(error))) }
        }
    } else if (channel.vod) details(channel) else play(channel)
}

fun MainActivity.episodeChannels(series: Channel, episodes: List<ProviderClient.Episode>): List<Channel> = episodes.map { episode ->
    Channel(
        name = t(R.string.episode_number, episode.season, episode.number, episode.name), url = episode.url, group = series.name,
        sourceId = series.sourceId, vod = true, series = true, seriesId = series.seriesId,
        poster = episode.poster.ifBlank { series.poster }, description = episode.description, adult = series.adult,
        parentSeriesId = series.seriesId, resumeKey = "${series.sourceId}:${series.seriesId}:${episode.season}:${episode.number}",
    )
}

fun MainActivity.episodeLibrary(series: Channel, episodes: List<Channel>) {
    lastEpisodes = series to episodes
    val view = LibraryView(
        this, "series", episodes, sources.associate { it.id to it.name }, { favoriteKeys() },
        { _, _ -> emptyList() }, { play(it) }, { channel, _ -> play(channel) },
        { target -> if (target == "home") home() else showChannels(target) }, { toggleFavorite(it) },
        heading = series.name, progress = history().associate { (c, p) -> c.identity() to p },
    )
    show(view)
    libraryView = view
}

private fun section(channel: Channel) = when {
    channel.series -> "series"
    channel.vod -> "movies"
    else -> "live"
}

/** The details of a film or series, with its plot and play/resume/download choices. */
fun MainActivity.details(channel: Channel) = play(channel)
