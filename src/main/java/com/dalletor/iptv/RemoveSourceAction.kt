package com.dalletor.iptv

/**
 * Removal matches by id, so every entry sharing that id is dropped, not just one.
 */
class RemoveSourceAction(
    private val activity: MainActivity,
    private val updated: List<PlaylistSource>,
    private val source: PlaylistSource,
) : suspend () -> Boolean {
    // Saves the list without any entry that has the removed source's id.
    override suspend fun invoke(): Boolean =
        activity.playlistStore.save(updated.filterNot { it.id == source.id })
}
