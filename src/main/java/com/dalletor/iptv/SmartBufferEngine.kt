/*
 * Plays one stream, live or VOD, through an ExoPlayer that it rebuilds whenever recovery or a
 * manual retry is needed, and reports a status line through the report callback. start prepares
 * the data source, which may be a disk cache for VOD, and calls build, then ticks once a second.
 * Listener callbacks and tick detect rebuffers, stalls, long buffering and errors, and all of them
 * go through recover. recover either schedules a delayed rebuild drawn from the retry budget or
 * marks playback terminal until retryManually. All of this runs on the main thread, so the mutable
 * fields are shared without locks.
 */
package com.dalletor.iptv

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds at most one ExoPlayer at a time, attached to view. report receives the compact or the
 * detailed status text each time render runs.
 */
internal class SmartBufferEngine(
    private val context: Context,
    private val settings: SmartBufferSettings,
    private val view: PlayerView,
    private val report: (String) -> Unit,
    
) {
    /**
     * Main.immediate keeps the tick loop, retry jobs and player callbacks on the main thread.
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * nextDelayMs returns null once the budget is spent, and recover then gives up. The budget is
     * reset after 60 s of steady progress or by retryManually.
     */
    private val budget = RetryBudget()
    /**
     * Reset with the current time and position whenever progress is expected to pause, so paused
     * or seeking time is not read as a stall.
     */
    private val watchdog = ProgressWatchdog()
    private var player: ExoPlayer? = null
    private var retry: Job? = null
    private var uri = ""
    private var vod = false
    private var local = false
    /**
     * Set after a second rebuffer or by any recovery, and nothing in this class clears it. The
     * next build then uses settings.profile(true) and the troubled live offset.
     */
    private var troubled = false
    /**
     * Blocks recover and most of tick. Only retryManually clears it.
     */
    private var terminal = false
    /**
     * True from a seek until playback resumes, so buffering caused by the seek is not counted as a
     * rebuffer.
     */
    private var seeking = false
    /**
     * Buffering before the first play is not counted as a rebuffer.
     */
    private var playedBefore = false
    /**
     * Time of the last state change or seek. tick measures the 45 s buffering timeout from it.
     */
    private var stateSince = now()
    /**
     * Never reassigned, so firstFrameMs measures from when the engine was created, not from the
     * latest rebuild.
     */
    private var requestedAt = now()
    private var firstFrameMs: Long? = null
    private var rebuffers = 0
    private var errors = 0
    private var droppedFrames = 0
    private var kbps = 0L
    private var cacheFactory: DataSource.Factory? = null
    private var cacheMessage = localize(R.string.cache_off)
    private var message = localize(R.string.preparing)
    private var activeProfile = settings.profile()
    /**
     * build sets this to the start position. tick compares it with the current position to tell
     * whether playback moved.
     */
    private var lastTickPosition = Long.MIN_VALUE
    /**
     * Start of the current run of uninterrupted progress, or null while there is none.
     */
    private var stableSince: Long? = null

    /**
     * Called at most once per engine, because endedNotified is never reset.
     */
    var onVodEnded: (() -> Unit)? = null
    var diagnosticDetails = ""
        private set

    private var endedNotified = false
    private var externalSubtitle: MediaItem.SubtitleConfiguration? = null

    /**
     * Read only in build, so a change applies when the player is next built.
     */
    var muted: Boolean = false

    val hasRenderedFrame: Boolean
        get() = firstFrameMs != null

    /**
     * Negative values such as C.TIME_UNSET for an unknown duration come out as 0.
     */
    val duration: Long
        get() = (player?.duration ?: 0L).coerceAtLeast(0L)

    val position: Long
        get() = player?.currentPosition ?: 0L

    private fun localize(id: Int, vararg args: Any?): String = context.getString(id, *args)


    private fun now() = SystemClock.elapsedRealtime()

    fun start(url: String, isVod: Boolean, position: Long = 0) {
        require(ProviderUrls.isWeb(url) || url.startsWith("content://"))
        externalSubtitle = null
        uri = url; vod = isVod; local = url.startsWith("content://")
        scope.launch {
            // Cross-protocol redirects are refused, so an http to https redirect ends the load
            // with an error.
            val http = DefaultHttpDataSource.Factory()
                .setUserAgent("SampleIPTV/0.3.0")
                .setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(false)
            val networkFactory = DefaultDataSource.Factory(context, http)
            cacheFactory = networkFactory
            // VodCache.obtain runs on the IO dispatcher. A thrown failure becomes null, and
            // playback falls back to the plain network factory with a cache_unavailable message.
            if (vod && !local && settings.cacheMiB > 0) {
                val vodCache =
                    withContext(Dispatchers.IO) { runCatching { VodCache.obtain(context, settings.cacheMiB) }.getOrNull() }
                if (vodCache != null) {
                    // Cache entries are keyed by the spec key, falling back to the URI.
                    cacheFactory = CacheDataSource.Factory()
                        .setCache(vodCache).setUpstreamDataSourceFactory(networkFactory)
                        .setCacheKeyFactory { spec -> VodCache.key(spec.key ?: spec.uri.toString()) }
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    cacheMessage = localize(R.string.cache_limit, settings.cacheMiB)
                } else cacheMessage = localize(R.string.cache_unavailable)
            }
            // Runs back on the main thread after the IO step. The first tick comes one second
            // after the build.
            build(position, true)
            while (isActive) { delay(1_000); tick() }
        }
    }

    /**
     * Releases the previous player before creating a new one, so position and listeners do not
     * carry over. The profile depends on troubled, and the byte target comes from
     * SmartBufferPolicy's memory estimate.
     */
    @OptIn(UnstableApi::class)
    private fun build(position: Long, play: Boolean) {

        view.player = null; player?.release()
        val profile = settings.profile(troubled); activeProfile = profile; lastTickPosition = position
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val runtime = Runtime.getRuntime(); val targetBytes = SmartBufferPolicy.memoryTargetBytes(activityManager.isLowRamDevice, runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory())

        Diagnostics.record(context, "buffer_memory_budget", mapOf("target_kb" to targetBytes / 1024))

        // With time not prioritised over size, the byte target can stop loading before maxMs. A
        // zero back buffer means seeking backwards loads again.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(profile.minMs, profile.maxMs, profile.startMs, profile.resumeMs)
            .setTargetBufferBytes(targetBytes)
            .setPrioritizeTimeOverSizeThresholds(false)
            .setBackBuffer(0, false).build()
        // A minimum retry count of 0 with a TIME_UNSET retry delay makes each load error fatal
        // inside ExoPlayer. The error then reaches onPlayerError, where retryable and recover
        // decide what happens. Relies on cacheFactory, which start sets before its first build.
        val mediaFactory = DefaultMediaSourceFactory(context).setDataSourceFactory(cacheFactory!!)
            .setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy(0) {
                override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long = C.TIME_UNSET
            })
        val candidate = ExoPlayer.Builder(context).setLoadControl(loadControl)
            .setMediaSourceFactory(mediaFactory)
            .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(30_000).build()
        val preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
        // Audio uses the app language in AUTO mode and the stored audio_language otherwise. Text
        // uses the stored text_language only in MANUAL mode. subtitles_off disables the text track
        // type entirely.
        candidate.trackSelectionParameters = candidate.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(
                if (preferences.getString("audio_mode", "AUTO") == "AUTO") AppLanguage.selected(context) else preferences.getString("audio_language", null)
            )
            .setPreferredTextLanguage(
                if (preferences.getString("subtitle_mode", "AUTO") == "MANUAL") preferences.getString("text_language", null) else AppLanguage.selected(context)
            )
            .setSelectUndeterminedTextLanguage(true)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, preferences.getBoolean("subtitles_off", false))
            .build()
        candidate.volume = if (muted) 0f else 1f

        // The player is assigned first because applySubtitleVisibility reads it.
        player = candidate; view.player = candidate; applySubtitleVisibility()
        stateSince = now(); watchdog.reset(now(), position); stableSince = null
        candidate.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                stateSince = now()
                // Example: after the first play, two buffering states not caused by a seek make
                // rebuffers 2, which sets troubled. It takes effect at the next build.
                if (state == Player.STATE_BUFFERING) {
                    if (playedBefore && !seeking) { rebuffers++; if (rebuffers >= 2) troubled = true }
                    stableSince = null
                }
                // A live stream reaching its end is treated as a failure and sent through recover.
                if (state == Player.STATE_ENDED && !vod) recover(localize(R.string.live_stopped))
                if (state == Player.STATE_ENDED && vod) {
                    message = localize(R.string.playback_completed)
                    if (!endedNotified) {

                        endedNotified = true

                        onVodEnded?.invoke()

                    }
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Resetting the watchdog on every play or stop keeps time spent not playing out of
                // stall detection.
                if (isPlaying) { playedBefore = true; seeking = false } else stableSince = null
                watchdog.reset(now(), candidate.currentPosition)
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (!playWhenReady) {
                    // Pausing cancels a pending retry. Resuming an idle player that is not
                    // terminal and has no retry pending prepares it again. Only the seek to the
                    // live edge depends on !vod, while prepare runs for both.
                    retry?.cancel(); retry = null; message = localize(R.string.paused)
                } else if (!terminal && retry?.isActive != true && candidate.playbackState == Player.STATE_IDLE) {
                    // Restart an idle player; live streams jump back to the live edge.
                    if (!vod) candidate.seekToDefaultPosition(); candidate.prepare()
                }
            }
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Also restarts the buffering timer, so the 45 s timeout counts from the seek.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) { seeking = true; stableSince = null; stateSince = now(); watchdog.reset(now(), newPosition.positionMs) }
            }
            override fun onPlayerError(error: PlaybackException) {
                errors++; Diagnostics.record(context, "player_error", mapOf("code" to error.errorCode))
                // Non-retryable errors set terminal, and only retryManually restarts playback
                // after that.
                if (retryable(error)) recover(localize(R.string.temporary_stream_error, error.errorCode))
                else { terminal = true; message = localize(R.string.stream_unplayable, error.errorCode) }
                render()
            }
        })
        candidate.addAnalyticsListener(object : AnalyticsListener {
            override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
                firstFrameMs = firstFrameMs ?: (now() - requestedAt)
            }
            override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, dropped: Int, elapsedMs: Long) { droppedFrames += dropped }
            override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) { kbps = bitrateEstimate / 1_000 }
        })
        val input = MediaItem.Builder().setUri(uri)
        externalSubtitle?.let { input.setSubtitleConfigurations(listOf(it)) }
        if (!vod) {
            input.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(SmartBufferPolicy.liveOffsetMs(settings.mode, troubled, settings.targetSeconds)).setMinPlaybackSpeed(.97f).setMaxPlaybackSpeed(1.03f).build()
            )
        }
        candidate.setMediaItem(input.build())
        if (vod && position > 0) candidate.seekTo(position)
        else if (!vod) candidate.seekToDefaultPosition()
        candidate.prepare(); candidate.playWhenReady = play
    }

    /**
     * Returns null when no player exists. The picker's callback reapplies subtitle visibility
     * after a choice.
     */
    fun chooseTrack(activity: Activity, type: Int, extra: List<Pair<String, () -> Unit>> = emptyList()): Dialog? =
        player?.let {
            TrackPicker.show(activity, it, type, context.getSharedPreferences("playback", Context.MODE_PRIVATE), extra) { applySubtitleVisibility() }
        }

    /**
     * Hidden subtitles also get their cues cleared, so no stale line stays on screen.
     */
    private fun applySubtitleVisibility() {
        val hidden = player?.trackSelectionParameters?.disabledTrackTypes?.contains(C.TRACK_TYPE_TEXT) == true
        view.subtitleView?.run { visibility = if (hidden) View.INVISIBLE else View.VISIBLE; if (hidden) setCues(emptyList()) }
    }

    /**
     * Stores preferences that turn subtitles back on for later builds and remembers the track so
     * build attaches it again. If a player is running, its current item is replaced in place at
     * the same position and with the same play state. start clears the remembered track.
     */
    fun subtitle(uri: Uri, mime: String, label: String) {
        context.getSharedPreferences("playback", Context.MODE_PRIVATE)
            .edit().putBoolean("subtitles_off", false).putString("subtitle_mode", "AUTO").apply()
        externalSubtitle = MediaItem.SubtitleConfiguration.Builder(uri).setMimeType(mime).setLabel(label).setLanguage(AppLanguage.selected(context)).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
        val activePlayer = player ?: return
        val currentItem = activePlayer.currentMediaItem ?: return
        val replacement = currentItem.buildUpon().setSubtitleConfigurations(listOf(checkNotNull(externalSubtitle))).build()
        val position = activePlayer.currentPosition
        val shouldPlay = activePlayer.playWhenReady
        activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setPreferredTextLanguage(AppLanguage.selected(context))
            .setSelectUndeterminedTextLanguage(true)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
        applySubtitleVisibility()
        activePlayer.setMediaItem(replacement, position)
        activePlayer.prepare()
        activePlayer.playWhenReady = shouldPlay
    }
    /**
     * Speed changes apply to VOD only and are ignored for live streams.
     */
    fun speed(value: Float) { if (vod) player?.setPlaybackSpeed(value) }

    /**
     * Walks the cause chain, and the first HTTP response code found decides. For example, 503 is
     * retried and 404 is not. Without one, I/O error codes are retried except file-not-found,
     * no-permission and cleartext-not-permitted, and so is falling behind the live window.
     */
    @OptIn(UnstableApi::class)
    private fun retryable(error: PlaybackException): Boolean {
        // HTTP 408, 429 and 5xx are transient; otherwise the I/O error code decides.
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode in setOf(408, 429) || cause.responseCode >= 500
            cause = cause.cause
        }
        return error.errorCode in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE
            && error.errorCode !in setOf(
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED
        ) || error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
    }

    /**
     * Does nothing when terminal, when a retry is pending, with no player, or while paused. Local
     * content or disabled reconnect makes the failure terminal. Otherwise it stops the player and
     * rebuilds after the budget's delay. The VOD position is captured before stop. Live uses 0,
     * which build ignores in favour of the default position.
     */
    private fun recover(reason: String) {
        if (terminal || retry?.isActive == true) return
        val current = player ?: return
        if (!current.playWhenReady) return
        if (!settings.reconnect || local) {
            terminal = true; message = localize(R.string.recovery_disabled, reason); render(); return
        }
        val delayMs = budget.nextDelayMs() ?: run {
            terminal = true; current.stop(); message = localize(R.string.recovery_exhausted); render(); return
        }
        troubled = true
        val resume = if (vod) current.currentPosition else 0L
        current.stop(); message = localize(R.string.recovery_wait, reason, budget.attempts, delayMs / 1_000); render()
        retry = scope.launch {
            delay(delayMs)
            // Pausing during the wait also cancels this job through onPlayWhenReadyChanged. This
            // check covers a pause that lands before that cancellation.
            if (!current.playWhenReady) return@launch
            build(resume, true); message = localize(R.string.reconnecting)
        }
    }

    /**
     * Runs every second from start's loop. While terminal or waiting on a retry it only refreshes
     * the display. Example: if the position moves on every tick from t = 0, then at t = 60 000 ms
     * the budget resets and the run restarts, so the next reset needs another 60 s.
     */
    private fun tick() {
        val current = player ?: return
        val now = now()
        if (terminal || retry?.isActive == true) { render(); return }
        if (current.isPlaying) {
            val moved = current.currentPosition != lastTickPosition
            lastTickPosition = current.currentPosition
            if (watchdog.stalled(now, current.currentPosition, true)) recover(localize(R.string.no_progress))
            else if (moved) {
                val since = stableSince ?: now.also { stableSince = it }
                if (now - since >= 60_000) { budget.reset(); stableSince = now }
            } else stableSince = null
        } else {
            watchdog.reset(now, current.currentPosition); stableSince = null
        }
        // Buffering for 45 s while the player wants to play and nothing suppresses playback counts
        // as a failure. Seeks and state changes restart this timer.
        if (current.playWhenReady && current.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE && current.playbackState == Player.STATE_BUFFERING && now - stateSince >= 45_000) {
            recover(localize(R.string.buffer_timeout))
        }
        // Skipped while there is a player error or a pending retry, so the error or wait message
        // set by recover stays visible.
        if (current.playerError == null && retry?.isActive != true) {
            message = when {
                current.playbackState == Player.STATE_ENDED -> localize(R.string.playback_completed)
                !current.playWhenReady -> localize(R.string.paused)
                current.isPlaying -> localize(R.string.playing)
                else -> localize(R.string.buffering)
            }
        }
        render()
    }

    /**
     * The compact line shows buffered and profile maximum seconds through integer division. For
     * example, 12 500 ms buffered against maxMs 50 000 shows 12 and 50. diagnosticDetails always
     * holds the full text, but report gets it only when showHealth is on.
     */
    private fun render() {
        val current = player ?: return
        val profile = activeProfile

        val compact = "SmartBuffer · $message · ${localize(R.string.health_compact, current.totalBufferedDuration.coerceAtLeast(0) / 1_000, profile.maxMs / 1_000)}"

        val first = firstFrameMs?.let { "$it ms" } ?: localize(R.string.waiting_for_frame)
        val modeText = localize(settings.mode.titleRes)
        val recovery = if (settings.mode == BufferMode.AUTO && troubled) localize(R.string.stable_recovery) else ""

        diagnosticDetails = buildString {
            appendLine(compact)
            appendLine(localize(R.string.health_buffer, modeText, recovery, current.totalBufferedDuration / 1_000, profile.maxMs / 1_000, kbps))
            appendLine(localize(R.string.health_counters, first, rebuffers, errors, budget.attempts, droppedFrames))
            append(cacheMessage)
        }
        report(if (settings.showHealth) diagnosticDetails else compact)
    }

    /**
     * Clears terminal and the budget, then rebuilds only if start has already set cacheFactory.
     * VOD resumes at the current position and live at the default position.
     */
    fun retryManually() {
        retry?.cancel(); retry = null; budget.reset(); terminal = false
        val resume = if (vod) player?.currentPosition ?: 0L else 0L
        if (cacheFactory != null) { message = localize(R.string.manual_recovery); build(resume, true) }
    }

    /**
     * Cancelling the scope stops the tick loop and any pending retry before the player is
     * released.
     */
    fun release() { scope.cancel(); view.player = null; player?.release(); player = null }
}
