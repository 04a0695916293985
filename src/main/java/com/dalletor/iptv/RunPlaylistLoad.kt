/*
 * Runs a playlist load block, turning ordinary failures into a diagnostics record and a status
 * message, and resetting the startup flag and load dialog fields however it exits.
 */
package com.dalletor.iptv

import android.content.Context
import java.util.Locale
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.runPlaylistLoad(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is neither logged nor shown as a failure.
        throw error
    } catch (error: Exception) {
        val type = error.javaClass.simpleName.uppercase(Locale.ROOT)
        Diagnostics.record(this, "playlist_load_failed", mapOf("type" to type))
        status(t(ProviderFailure.message(error)))
    } finally {
        // On every exit, clear the startup loading flag and the load dialog state.
        getSharedPreferences("startup_guard", Context.MODE_PRIVATE).edit().putBoolean("loading", false).apply()
        playlistLoadDialog?.dismiss()
        playlistLoadDialog = null
        playlistProgress = null
        playlistProgressLabel = null
        playlistLoadJob = null
    }
}
