/*
 * Opens the library screens for sections, favourites and episode lists, plus the details page of a
 * film or series. showChannels cancels any running library job and hands loading to
 * ShowChannelsLoader, which ends in renderLibrary. renderLibrary shows the first page at once and,
 * when that page is full, queries the whole section from the catalogue on IO and rebuilds the view
 * with the filters the user has set. Every screen is a LibraryView passed to show and stored in
 * libraryView, and the background query compares against that field so a result arriving after the
 * user has moved on is dropped.
 */
package com.dalletor.iptv

import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.dalletor.iptv.MainActivity.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

fun MainActivity.showChannels(section: String) {
    // Only one library load runs at a time; opening a section cancels the load or full-section
    // query of the previous one.
    libraryJob?.cancel()
    val open = PerfTrace.LibraryOpen(section)
    val busyAtClick = PerfTrace.busyOperation()
    val indicator = ProgressBar(this)
    // The parental setting and favourites are captured at the click, so the loader works with the
    // state as it was then.
    val hideAdult = parental.hidden
    val loader = ShowChannelsLoader(this, open, section, null, busyAtClick, indicator, hideAdult, favoriteKeys())
    libraryJob = lifecycleScope.launch { loader.run(this) }
}

suspend fun MainActivity.keepLoadingHint(indicator: ProgressBar) = showChannelsHint(this, indicator)

/**
 * sortedByDescending on a Boolean puts favourites first; the sort is stable, so each group keeps
 * the order of channels.
 */
fun MainActivity.legacyLibrary(section: String): List<Channel> {
    val hideAdult = parental.hidden
    val favorites = favoriteKeys()
    return channels.filter { section(it) == section && !(hideAdult && AdultContentPolicy.isAdult(it.group, it.name, it.adult)) }
        .sortedByDescending { it.identity() in favorites }
}

/**
 * Shows the loader's first page at once. When that page is full, the whole section is queried off
 * the main thread and its PagedCatalog then backs the view, which keeps the filters the user set.
 */
internal fun MainActivity.renderLibrary(section: String, items: List<Channel>, liveState: LiveBrowseState?, open: PerfTrace.LibraryOpen, busyAtClick: String) {
    val view = libraryFor(section, items, liveState)
    // The pre-draw listener is attached only to the first-page view, together with the click's
    // trace and busy operation.
    view.viewTreeObserver.addOnPreDrawListener(RenderLibraryPreDraw(Ref.ObjectRef<LibraryView?>().apply { element = view }, open, this, items, busyAtClick))
    val db = catalogue ?: return
    // A page shorter than INITIAL_PAGE already holds the whole section, so no fuller query is
    // needed.
    if (items.size < MainActivity.INITIAL_PAGE) return
    val hideAdult = parental.hidden
    // Copied on the main thread so the IO query works from a fixed list of sources.
    val sourcesAt = sources.toList()
    // Stored in libraryJob so a later showChannels cancels this query too.
    libraryJob = lifecycleScope.launch {
        val whole = withContext(Dispatchers.IO) { db.query(CatalogDatabase.Query(section, showChannelsIds(db, sourcesAt), hideAdult)) }
        // Rebuilt only if this view is still the one on screen and the query found more rows;
        // snapshot() carries its browse state into the new view.
        if (libraryView === view && whole.size > items.size) libraryFor(section, whole, view.snapshot())
    }
}

private fun MainActivity.libraryFor(section: String, items: List<Channel>, state: LiveBrowseState?): LibraryView {
    val view = LibraryView(
        this, section, items, sources.associate { it.id to it.name }, { favoriteKeys() },
        RenderLibraryGuide(this)::invoke,
        { channel -> openEntry(channel) },
        { channel, programme -> openProgramme(channel, programme) },
        { target -> if (target == "home") home() else if (target == "epg") showChannels("live") else showChannels(target) },
        { channel -> toggleFavorite(channel) },
        progress = history().associate { (channel, progress) -> channel.identity() to progress }, initialState = state,
    )
    show(view)
    // Recorded after show so renderLibrary's identity check sees the view now on screen.
    libraryView = view
    browserSection = section
    return view
}

/** The saved favourites of every kind, or a note that there are none. */
fun MainActivity.showFavorites() {
    // With adult content hidden, adult favourites are dropped before the empty check, so only
    // hidden favourites also counts as empty.
    val items = favorites().filterNot { parental.hidden && adult(it) }
    if (items.isEmpty()) return status(t(R.string.favorites_empty))
    // Favourites reuse the movies layout with an empty guide, so the programme callback opens the
    // entry instead.
    val view = LibraryView(
        this, "movies", items, sources.associate { it.id to it.name }, { favoriteKeys() }, { _, _ -> emptyList() },
        { openEntry(it) }, { channel, _ -> openEntry(channel) }, { target -> if (target == "home") home() else showChannels(target) },
        { toggleFavorite(it) }, heading = t(R.string.favorites), progress = history().associate { (c, p) -> c.identity() to p },
    )
    show(view)
    libraryView = view
}

/** Live channels and episodes play; films and series open their details. */
fun MainActivity.openEntry(channel: Channel) {
    // A provider series or a film without a parent series opens details; an episode, which has vod
    // set and a parent series id, and a live channel both play.
    if (channel.seriesEntry() || (channel.vod && channel.parentSeriesId.isBlank())) details(channel) else play(channel)
}

/** A provider's series, whose episodes are listed by its series id, not a playable entry. */
private fun Channel.seriesEntry() = series && parentSeriesId.isBlank() && seriesId.isNotBlank() && !url.contains("/series/")

/** The episodes of [series] from its provider, in the episode library. */
fun MainActivity.openEpisodes(series: Channel) {
    val source = sources.firstOrNull { it.id == series.sourceId } ?: return status(t(R.string.source_required))
    lifecycleScope.launch {
        try { seriesEpisodes(this@openEpisodes, series, source) } catch (error: Exception) { status(t(ProviderFailure.message(error))) }
    }
}

/**
 * Each episode falls back to the series poster and gets a resume key of source, series id, season
 * and number, so every episode keeps its own position; parentSeriesId makes openEntry play it
 * directly.
 */
fun MainActivity.episodeChannels(series: Channel, episodes: List<ProviderClient.Episode>): List<Channel> = episodes.map { episode ->
    Channel(
        name = t(R.string.episode_number, episode.season, episode.number, episode.name), url = episode.url, group = series.name,
        sourceId = series.sourceId, vod = true, series = true, seriesId = series.seriesId,
        poster = episode.poster.ifBlank { series.poster }, description = episode.description, adult = series.adult,
        parentSeriesId = series.seriesId, resumeKey = "${series.sourceId}:${series.seriesId}:${episode.season}:${episode.number}",
    )
}

fun MainActivity.episodeLibrary(series: Channel, episodes: List<Channel>) {
    // Kept so the episode list can be rebuilt without asking the provider again.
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
    // series is checked before vod, so episodes, which have both set, count as series.
    channel.series -> "series"
    channel.vod -> "movies"
    else -> "live"
}

/**
 * The details of a film or series: its plot, then play from the start or resume and download for a
 * film, or its episodes and the last watched episode for a series.
 */
fun MainActivity.details(channel: Channel) {
    val screen = panel(t(R.string.details_title))
    screen.addView(TvUi.text(this, channel.name, 22f, true))
    screen.addView(TvUi.text(this, listOf(channel.year, channel.rating, channel.group).filter { it.isNotBlank() }.joinToString("  ·  "), 13f))
    val plot = TvUi.text(this, t(R.string.details_loading), 14f).apply { setPadding(0, TvUi.dp(context, 12), 0, TvUi.dp(context, 16)) }
    screen.addView(plot)
    val source = sources.firstOrNull { it.id == channel.sourceId }
    val watched = history()
    if (channel.seriesEntry()) {
        plot.text = channel.description.ifBlank { t(R.string.guide_no_description) }
        screen.addView(btn(t(R.string.details_episodes)) { openEpisodes(channel) })
        // The first history entry whose parent series and source match this series is offered as
        // the episode to resume.
        val last = watched.firstOrNull { (item, _) -> item.parentSeriesId == channel.seriesId && item.sourceId == channel.sourceId }
        if (last != null && source != null) screen.addView(btn(t(R.string.details_resume_episode)) {
            // The saved position and duration travel with the channel's JSON, so ResumeSeries can
            // continue where playback stopped.
            val entry = channelJson(last.first).put("position", last.second.position).put("duration", last.second.duration)
            lifecycleScope.launch {
                try { ResumeSeries(this@details, channel, entry, source)() } catch (error: Exception) { status(t(ProviderFailure.message(error))) }
            }
        })
    } else {
        // With a known source the plot is loaded in the background; otherwise the stored
        // description is shown at once.
        if (source != null) lifecycleScope.launch { loadMediaPlot(plot, channel, source, this@details) }
        else plot.text = channel.description.ifBlank { t(R.string.guide_no_description) }
        val resume = watched.firstOrNull { it.first.identity() == channel.identity() }?.second
        // Resume is offered only for a position past zero; start always plays from 0.
        if (resume != null && resume.position > 0) screen.addView(btn(t(R.string.details_resume)) { play(channel, resume.position) })
        screen.addView(btn(t(R.string.details_start)) { play(channel, 0) })
        screen.addView(btn(t(R.string.download_media)) { downloadMedia(channel) })
    }
}
