/*
 * Saves the given source list through the activity's playlist store and returns its boolean
 * result.
 */
package com.dalletor.iptv

class SaveSourcesAction(
    private val activity: MainActivity,
    private val updated: List<PlaylistSource>,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = activity.playlistStore.save(updated)
}
