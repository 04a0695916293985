package com.dalletor.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the source from the catalogue, then publishes fresh catalogue counts.
 */
suspend fun MainActivity.removeSourceAndRefreshCounts(source: PlaylistSource) {
    catalogueReady.await()
    val database = catalogue
    // Without a catalogue database, only the catalog is saved and the published counts stay as
    // they were.
    if (database == null) { saveCatalog(); return }
    withContext(Dispatchers.IO) { database.removeSource(source.id) }
    // Counts are recomputed after the removal so they no longer include the removed source.
    catalogueCounts = withContext(Dispatchers.IO) { database.counts(sources.toList()) }
}
