/*
 * Fetches statistics for one playlist source, or null without a catalogue.
 */
package com.dalletor.iptv

internal class SourceStatsLoader(
    private val activity: MainActivity,
    private val source: PlaylistSource
) {
    suspend fun load(): CatalogDatabase.SourceStats? =
        activity.catalogue?.sourceStats(source)
}
