/*
 * Replaces the source with its edited version, then runs the post-save step.
 */
package com.dalletor.iptv

internal suspend fun MainActivity.saveEditedSource(source: PlaylistSource, updated: PlaylistSource) {
    updateSource(source, updated)
    playlistSaved()
}
