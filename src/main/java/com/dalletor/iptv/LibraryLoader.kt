/*
 * Restores the saved channel catalogue into MainActivity's shared state on the IO dispatcher, then
 * loads the adult identities, marks parental data ready and redraws the dashboard if it is
 * showing. A failure is recorded as a diagnostic with its exception type and shown as a status
 * message. Either way the finally block logs startup timing, completes catalogueReady and clears
 * any leftover "loading" flag in the guard preferences.
 */
package com.dalletor.iptv

import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun MainActivity.loadLibrary(guard: SharedPreferences) {
    // Copying the list gives the IO work a fixed snapshot of the sources.
    val configuredSources = sources.toList()
    try {
        val restored = withContext(Dispatchers.IO) { restoreCatalog(this@loadLibrary, guard, configuredSources) }
        catalogue = restored.first
        channels.addAll(restored.second)
        catalogueCounts = restored.third
        adultIdentities = withContext(Dispatchers.IO) { loadAdultIdentities(this@loadLibrary) }
        parentalCatalogReady = true
        Diagnostics.record(this, "library_cache_read", mapOf("items" to catalogueSize(), "database" to (catalogue != null)))
        if (configuredSources.isNotEmpty() && catalogueSize() == 0) status(t(R.string.cache_library_missing))
        if (onDashboard) home()
    } catch (e: Exception) {
        Diagnostics.record(this, "library_restore_failed", mapOf("type" to e.javaClass.simpleName.uppercase(Locale.ROOT)))
        status(t(R.string.library_load_interrupted))
    } finally {
        // Process.getStartElapsedRealtime exists only from API N, so older devices log -1 instead.
        Diagnostics.record(this, "catalogue_ready", mapOf("since_process_start_ms" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime() else -1L, "items" to catalogueSize()))
        // Runs on success and on failure, so anything awaiting catalogueReady is always released.
        catalogueReady.complete(Unit)
        // Reset the loading flag and report the interrupted load
        if (guard.getBoolean("loading", false)) { guard.edit().putBoolean("loading", false).apply(); status(t(R.string.library_load_interrupted)) }
    }
}
