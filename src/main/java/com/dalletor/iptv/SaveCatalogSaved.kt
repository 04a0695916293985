/*
 * Saves the source and channel snapshots by handing them unchanged to CatalogStore.save.
 */
package com.dalletor.iptv

@Suppress("unused")
suspend fun saveCatalogSaved(
    activity: MainActivity,
    sourceSnapshot: List<PlaylistSource>,
    snapshot: List<MainActivity.Channel>,
) = CatalogStore.save(activity, sourceSnapshot, snapshot)
