/*
 * Replaces one source's catalog entries, then saves the updated playlist; it throws if the stored
 * playlist differs from the snapshot.
 */
package com.dalletor.iptv

internal fun supportCommandApply(
    activity: MainActivity,
    original: List<PlaylistSource>,
    database: CatalogDatabase,
    source: PlaylistSource,
    entries: List<MainActivity.Channel>,
    updated: List<PlaylistSource>
) {
    require(activity.playlistStore.read() == original)
    database.replaceSource(source, entries) {
        val session = activity.supportSession
        // The session expiry is compared in epoch seconds.
        check(session != null && System.currentTimeMillis() / 1000 < session.expires)
        check(activity.playlistStore.read() == original)
    }
    check(activity.playlistStore.save(updated))
}
