/*
 * Builds the channels for one source: M3U playlists are fetched and parsed, and other source types
 * are converted from the provider's catalog.
 */
package com.dalletor.iptv

@Suppress("unused")
internal fun supportCommandEntries(
    source: PlaylistSource,
    fetcher: ProviderClient
): List<MainActivity.Channel> {
    return if (source.type == "m3u")
        M3uParser.parse(fetcher.fetch(source.url), source.name).map {
            // A true flag on the source forces vod or series on, but it never clears them.
            it.copy(
                sourceId = source.id,
                vod = source.vod || it.vod,
                series = source.series || it.series
            )
        }
    else {
        val catalog = fetcher.catalog(source.url, source.user, source.password)
        // A single failed item rejects the whole source.
        require(catalog.failed == 0)
        // Records the provider zone on the source as a side effect.
        source.providerZone = fetcher.zone()
        catalog.items.map {
            MainActivity.Channel(
                it.name, it.url, it.epgId, it.group,
                source.id, it.vod, it.series, it.seriesId, it.poster,
                it.streamId, it.description, it.year, it.rating,
                it.archiveDays, adult = it.adult
            )
        }
    }
}
