/*
 * Turns one playlist source into channels, by parsing downloaded M3U text or by mapping a provider
 * catalog. The provider path reports stages to the UI, logs counts, stores the zone and can reject
 * incomplete catalogs.
 */
package com.dalletor.iptv

internal suspend fun MainActivity.loadSource(
    source: PlaylistSource,
    requireComplete: Boolean,
    strict: Boolean,
): List<MainActivity.Channel> {
    return if (source.type == "m3u") fetch(source.url).let { text ->
        val guideMatch = Regex("(?:x-tvg-url|url-tvg)=\"([^\"]+)\"").find(text.lineSequence().firstOrNull().orEmpty())
        val epg = guideMatch?.groupValues?.get(1)?.substringBefore(',')
        // Saved only for a web URL when no guide is stored yet for this source id, so an existing
        // value is never replaced.
        if (epg != null && ProviderUrls.isWeb(epg)) prefs.takeUnless { it.contains("epg_${source.id}") }
            ?.edit()?.putString("epg_${source.id}", epg)?.apply()
        parseM3u(text).map { it.copy(sourceId = source.id, vod = source.vod || it.vod, series = source.series || it.series) }
    } else {
        val catalog = providerClient.catalog(source.url, source.user, source.password) { stage ->
            runOnUiThread { playlistStage = stage
                playlistProgress?.isIndeterminate = true; playlistProgressLabel?.text = t(stage) }
        }
        Diagnostics.record(this, "provider_catalog_received", catalog.counts())
        source.providerZone = providerClient.zone()
        if (requireComplete && catalog.failed > 0) throw ProviderFailure(R.string.refresh_incomplete)
        val existingStats = if (strict) catalogue?.sourceStats(source) else null
        // In strict mode a failed section aborts only if the saved stats show content there; any
        // name other than live or movies is checked against series.
        if (existingStats != null && catalog.failedSections.any { section ->
                when (section) { "live" -> existingStats.live; "movies" -> existingStats.movies; else -> existingStats.series } > 0
            }) throw ProviderFailure(R.string.refresh_incomplete)
        if (catalog.failed > 0) runOnUiThread { status(t(R.string.catalog_partial, catalog.failed)) }
        catalog.items.map {
            MainActivity.Channel(it.name, it.url, it.epgId, it.group, source.id, it.vod, it.series,
                it.seriesId, it.poster, it.streamId, it.description, it.year,
                it.rating, it.archiveDays, adult = it.adult
            )
        }
    }
}
