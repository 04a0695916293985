package com.dalletor.iptv

/** Picks the first live channel from the valid selected sources. */
internal fun supportCommandChannel(
    activity: MainActivity,
    selected: List<PlaylistSource>
): MainActivity.Channel? {
    // Throws when no catalogue is open; only valid selected sources are queried.
    val database = checkNotNull(activity.catalogue)
    return database.query(
        CatalogDatabase.Query("live", database.validSources(selected), true)
    ).firstOrNull()
}
