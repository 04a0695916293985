/*
 * Fetches a channel's short guide under a shared permit limit and caches it with its fetch time.
 */
package com.dalletor.iptv

internal suspend fun MainActivity.loadGuide(
    source: PlaylistSource,
    ch: MainActivity.Channel,
    archive: Boolean,
    key: String,
): List<GuideProgramme> {
    // Acquired outside the try, so release runs only after a successful acquire.
    guidePermits.acquire()
    try {
        val programmes = ProviderClient(source.providerZone).shortGuide(
            source.url, source.user, source.password,
            ch.streamId, archive,
        )
        guideCache.put(key, System.currentTimeMillis() to programmes)
        return programmes
    } finally { guidePermits.release() }
}
