/*
 * Opens a library section in a coroutine. While a loading hint runs, it waits for the catalogue to
 * be ready and then queries the first page of that section on the IO dispatcher. If there is no
 * catalogue or no valid sources, it falls back to legacyLibrary. Each stage is timed through
 * open.phase. Failures other than cancellation send the user home with a load-failed status, and
 * the indicator is removed in every case.
 */
package com.dalletor.iptv

import android.os.SystemClock
import android.widget.ProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.CancellationException

internal class ShowChannelsLoader(
    private val activity: MainActivity,
    private val open: PerfTrace.LibraryOpen,
    private val section: String,
    private val liveState: LiveBrowseState?,
    private val busyAtClick: String,
    private val indicator: ProgressBar,
    private val hideAdult: Boolean,
    private val favorites: Set<String>
) {
    suspend fun run(scope: CoroutineScope) {
        val startedAtRealtime = SystemClock.elapsedRealtime()
        val hintJob = scope.launch { activity.keepLoadingHint(indicator) }
        try {
            // Waits for startup to signal the catalogue; the following phase mark times this wait.
            activity.catalogueReady.await()
            open.phase("wait_startup")
            // A snapshot copy, so later edits to the source list cannot change this query.
            val sourcesAt = activity.sources.toList()
            val db = activity.catalogue
            val validSources = db?.let { cat -> withContext(Dispatchers.IO) { cat.validSources(sourcesAt) } }
            open.phase("valid_sources")
            val items = if (db != null && validSources != null) {
                withContext(Dispatchers.IO) {
                    // Loads only INITIAL_PAGE items, with the favorite keys placed first.
                    db.contentByKind(section, null, validSources, hideAdult, favoritesFirst = true, favoriteKeys = favorites, limit = MainActivity.INITIAL_PAGE)
                }
            } else null
            // A null catalogue or null valid sources leaves items null, which selects the legacy
            // library.
            val finalItems = items ?: activity.legacyLibrary(section)
            open.phase("query")
            // The sources count is 0 whenever the catalogue path was skipped.
            Diagnostics.record(activity, "library_query_ready", mapOf("elapsed_ms" to SystemClock.elapsedRealtime() - startedAtRealtime, "items" to finalItems.size, "sources" to (validSources?.size ?: 0)))
            activity.libraryJob = null
            activity.panel()
            activity.browserSection = section
            activity.renderLibrary(section, finalItems, liveState, open, busyAtClick)
        } catch (cancelled: CancellationException) {
            // Annulation : aucun retour de secours, on la propage.
            throw cancelled
        } catch (error: Exception) {
            // Records only the exception's class name, upper-cased with Locale.ROOT so the value
            // does not depend on the device language.
            Diagnostics.record(activity, "library_open_failed", mapOf("type" to error.javaClass.simpleName.uppercase(Locale.ROOT)))
            activity.libraryJob = null
            activity.home()
            activity.status(activity.t(R.string.load_failed))
        } finally {
            hintJob.cancel()
            // Toujours retirer l'indicateur, en cas de succès comme d'échec.
            activity.shell.removeView(indicator)
        }
    }
}
