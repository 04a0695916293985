/*
 * Waits for the catalogue, loads this source's stats on the IO dispatcher, then sets the view's
 * text back on the caller's context.
 */
package com.dalletor.iptv

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the source's catalogue counts once the catalogue is ready. */
suspend fun MainActivity.showSourceSummary(summary: TextView, source: PlaylistSource) {
    catalogueReady.await()
    val stats = withContext(Dispatchers.IO) { SourceStatsLoader(this@showSourceSummary, source).load() }
    // A null loader result shows the missing-library message instead of counts.
    summary.text = if (stats == null) t(R.string.cache_library_missing)
    else t(R.string.playlist_summary, stats.live, stats.movies, stats.series, stats.liveGroups)
}
