/*
 * Reloads the playlist sources and hands the result to playlistSaved.
 */
package com.dalletor.iptv

internal class ReloadSourcesAction(private val activity: MainActivity) {
    suspend fun run() {
        activity.playlistSaved(activity.reloadSources())
    }
}
