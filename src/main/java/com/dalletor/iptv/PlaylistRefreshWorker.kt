/*
 * Refreshes every enabled playlist source in the background, replacing its stored channels only
 * when the new download passes its checks. doWork holds RefreshRuntime.mutex for the whole run. It
 * reads the sources from encrypted preferences, fetches each stale one as M3U or as a provider
 * catalog, compares the new catalogue shape with the stored stats, then hands the channels to
 * CatalogDatabase. onStopped, the cancel hook published in RefreshRuntime and the progress
 * callback all lead to checkRunning, which cancels the provider and throws CancellationException.
 * Cancellation and failures end in retry.
 */
package com.dalletor.iptv

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock

class PlaylistRefreshWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    @Volatile private var interrupted = false
    /**
     * Each progress report from the provider runs checkRunning, so a stop or active playback
     * aborts a download partway by throwing from inside the fetch.
     */
    private val provider = ProviderClient(progress = { _, _ -> checkRunning() })

    /**
     * This is the common abort point: it cancels the provider before throwing, so an in-flight
     * request is stopped too.
     */
    private fun checkRunning() {
        if (isStopped || interrupted || RefreshRuntime.playbackActive) {
            provider.cancel()
            throw CancellationException()
        }
    }

    override fun onStopped() {
        interrupted = true
        provider.cancel()
        super.onStopped()
    }

    override fun doWork(): Result {
        // Active playback defers the refresh instead of finishing it, so WorkManager runs it again
        // later.
        if (RefreshRuntime.playbackActive) return Result.retry()
        val days = PlaylistRefreshScheduler.days(applicationContext)
        // Zero days means automatic refresh is off, and success ends the run without a retry.
        if (days == 0) return Result.success()
        val cancel: () -> Unit = { interrupted = true; provider.cancel() }
        // The cancel hook lets other code stop this run. The finally block clears it with
        // compareAndSet, which leaves a hook from another run in place.
        RefreshRuntime.cancelBackground.set(cancel)
        return try {
            runBlocking {
                RefreshRuntime.mutex.withLock {
                    checkRunning()
                val masterKey = MasterKey.Builder(applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val preferences = EncryptedSharedPreferences.create(
                    applicationContext,
                    "ch_secure",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                val sources = PlaylistStore(preferences).read().filter { it.enabled }
                val database = CatalogDatabase.open(applicationContext, preferences)
                var updated = 0
                var failed = 0
                sources.forEach { source ->
                    checkRunning()
                    val meta = database.sourceStats(source)
                    // A source is skipped when its last success is within the interval. For
                    // example, with days = 1 and the last success 20 hours ago, the source is
                    // skipped. A source with no stats is always fetched.
                    if (meta != null && System.currentTimeMillis() - meta.lastSuccess < TimeUnit.DAYS.toMillis(days.toLong())) return@forEach
                    try {
                    val channels = if (source.type == "m3u") M3uParser.parse(provider.fetch(source.url)).map {
                        it.copy(sourceId = source.id, vod = source.vod || it.vod, series = source.series || it.series)
                    } else {
                        val catalog = provider.catalog(source.url, source.user, source.password)
                        Diagnostics.record(applicationContext, "provider_catalog_received", catalog.counts())
                        meta?.let { meta ->
                            catalog.failedSections.forEach { section ->
                                val prior = when (section) {
                                    "live" -> meta.live
                                    "movies" -> meta.movies
                                    else -> meta.series
                                }
                                // A section that failed in this catalog but held items before
                                // makes the source fail, rather than replacing it with that
                                // section empty.
                                if (prior > 0) throw IllegalStateException("Check failed.")
                            }
                        }
                        catalog.items.map {
                            MainActivity.Channel(it.name, it.url, it.epgId, it.group, source.id, it.vod, it.series, it.seriesId, it.poster, it.streamId, it.description, it.year, it.rating, it.archiveDays,
                                adult = it.adult)
                        }
                    }
                    checkRunning()
                    val live = channels.count { !it.vod }
                    val movies = channels.count { it.vod && !it.series }
                    val series = channels.count { it.series }
                    // Groups counts only distinct non-blank group names among live channels.
                    val groups = channels.filter { !it.vod }.map { it.group }.filter { it.isNotBlank() }.distinct().size
                    val previous = meta?.let { CatalogueShape(it.live, it.movies, it.series, it.liveGroups) }
                    val next = CatalogueShape(live, movies, series, groups)
                    // previous is null for a source with no stored stats, and the policy decides
                    // whether that is allowed.
                    if (!PlaylistRefreshPolicy.allowsAutomaticReplacement(previous, next)) throw IllegalStateException("Check failed.")
                    // The final block re-reads the stored list and throws unless the source is
                    // still present, enabled and unchanged, so an edit or removal made during the
                    // download leads to the result being discarded.
                    database.replaceSource(source, channels, { checkRunning() }) {
                        checkRunning()
                        val listed = PlaylistStore(preferences).read()
                        if (listed.none {
                                it.id == source.id && it.enabled && it.url == source.url &&
                                    it.user == source.user && it.password == source.password &&
                                    it.type == source.type && it.vod == source.vod && it.series == source.series
                            }
                        ) throw IllegalStateException("Check failed.")
                    }
                    updated += 1
                    Diagnostics.record(applicationContext, "playlist_auto_refreshed", mapOf("items" to channels.size))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        failed += 1
                        Diagnostics.record(applicationContext, "playlist_auto_refresh_failed")
                    }
                }
                Diagnostics.record(applicationContext, "playlist_auto_refresh_finished", mapOf("sources_updated" to updated, "sources_failed" to failed))
                // One failed source makes the whole run retry, even though sources that succeeded
                // stay replaced.
                if (failed > 0) Result.retry() else Result.success()
                }
            }
        } catch (_: CancellationException) {
            // A stop or playback interruption is reported as retry, so the refresh is run again
            // later.
            Result.retry()
        } catch (_: Exception) {
            Diagnostics.record(applicationContext, "playlist_auto_refresh_failed")
            Result.retry()
        } finally {
            RefreshRuntime.cancelBackground.compareAndSet(cancel, null)
        }
    }
}
