/*
 * Calls reloadSources, then passes the counts it returns to playlistSaved.
 */
package com.dalletor.iptv

internal class RefreshScheduleMenu(private val activity: MainActivity) {
    suspend operator fun invoke() {
        val counts = activity.reloadSources()
        activity.playlistSaved(counts)
    }
}
