/*
 * Appends one JSON row for each snapshot source, holding its id, type, enabled flag and catalogue
 * counts.
 */
package com.dalletor.iptv

import org.json.JSONArray
import org.json.JSONObject

internal fun supportCommandStatsRows(
    snapshot: List<PlaylistSource>,
    activity: MainActivity,
    rows: JSONArray
) {
    snapshot.forEach { source ->
        val stats = activity.catalogue?.sourceStats(source)
        // The counts become 0 when the catalogue is null or has no stats for the source.
        rows.put(
            JSONObject()
                .put("id", source.id)
                .put("type", source.type)
                .put("enabled", source.enabled)
                .put("live", stats?.live ?: 0)
                .put("movies", stats?.movies ?: 0)
                .put("series", stats?.series ?: 0)
                .put("live_groups", stats?.liveGroups ?: 0)
        )
    }
}
