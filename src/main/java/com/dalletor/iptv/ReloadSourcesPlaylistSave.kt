/*
 * Saves a list copy of the activity's sources through playlistStore and returns the boolean
 * result.
 */
package com.dalletor.iptv

internal class ReloadSourcesPlaylistSave(private val activity: MainActivity) {
    suspend operator fun invoke(): Boolean {
        val savedSources = activity.sources.toList()
        return activity.playlistStore.save(savedSources)
    }
}
