package com.dalletor.iptv

// Episode library entries carry no guide; always yields an empty list.
internal suspend fun MainActivity.episodeLibraryFetch(series: MainActivity.Channel, refresh: Boolean): List<GuideProgramme> {
    // Both parameters are ignored, and refresh never triggers a fetch.
    return emptyList()
}
