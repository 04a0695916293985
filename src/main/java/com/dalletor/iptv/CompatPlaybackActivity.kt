/*
 * Plays one stream or file with LibVLC in a full-screen black layout, and returns how far playback
 * got to the activity that started it. PlayerControlsView drives playback through a
 * CompatPlayerAdapter built from four lambdas: a state snapshot, play/pause, seek and speed.
 * onCreate builds the views and reads settings. onStart runs the parental and licence gates in a
 * coroutine, then startMedia creates a fresh LibVLC and MediaPlayer, and a 500 ms tick copies the
 * player's time and length into fields that the snapshot reads. Errors, early ends and a startup
 * timeout go to recover, which tears the player down with releaseMedia and rebuilds it after a
 * RetryBudget delay, or shows errorDialog; every exit goes through complete, which saves progress
 * and sets the result.
 */
package com.dalletor.iptv

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

/**
 * The activity owns at most one LibVLC and one MediaPlayer at a time. Fields are read and written
 * on the main thread, because the coroutine scope, the tick handler, the focus listener and the
 * player events all run there or are posted there.
 */
class CompatPlaybackActivity : AppCompatActivity() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs a launched block at once when it is started from the main thread, until the block first
     * suspends. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private lateinit var video: VLCVideoLayout
    private lateinit var controls: PlayerControlsView
    private lateinit var adapter: CompatPlayerAdapter
    private lateinit var securePrefs: SharedPreferences
    private lateinit var licenses: LicenseClient
    /**
     * lib, player and descriptor are null between releaseMedia and the next startMedia. startMedia
     * returns early while player is non-null, so only one engine exists at a time.
     */
    private var lib: LibVLC? = null
    private var player: MediaPlayer? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var url = ""
    /**
     * Playback position in milliseconds. It is set by capturePosition and by seeks, and startMedia
     * turns it into the point to seek to once playback starts.
     */
    private var position = 0L
    private var duration = 0L
    /**
     * ready and ended feed the adapter snapshot: ended means ENDED, otherwise ready means READY,
     * and anything else shows as BUFFERING.
     */
    private var ready = false
    private var ended = false
    /**
     * The play state the user asked for. startMedia clears it when audio focus is refused, and the
     * Playing handler pauses the player whenever it is false.
     */
    private var requestedPlay = true
    /**
     * Set only on a transient focus loss, so a later focus gain resumes only playback that focus
     * itself paused.
     */
    private var pausedForFocus = false
    private var rate = 1f
    private var externalSubtitle: File? = null
    // The player the external subtitle is attached to, so that each player gets it once.
    private var subtitlePlayer: MediaPlayer? = null
    private var startJob: Job? = null
    private var retryJob: Job? = null
    private var errorBox: androidx.appcompat.app.AlertDialog? = null
    /**
     * Last buffering percentage reported by LibVLC, from 0 to 100, shown in the health line.
     */
    private var buffering = 0f
    /**
     * Clock time at which steady progress began, or 0 while playback is paused or stalled.
     */
    private var stableAt = 0L
    private var savedAt = 0L
    /**
     * Position to jump to when the next Playing event arrives. While it is non-zero,
     * capturePosition leaves position alone, so the stored resume point is not replaced by the
     * player's early near-zero times.
     */
    private var seekOnPlaying = 0L
    private var lastTime = 0L
    private var finishing = false
    /**
     * Prefetch buffer size passed to LibVLC; 0 means the prefetch filter is not used.
     */
    private var prefetchKiB = 0
    /**
     * Set to -1 or 1 by the previous/next controls and returned as episode_step.
     */
    private var episodeStep: Int? = null
    /**
     * Set when LibVLC reports its end while the user is scrubbing. The next play or seek then
     * rebuilds the player, because a player that has ended does not resume.
     */
    private var nativeEndedDuringScrub = false
    private val retryBudget = RetryBudget()
    private val seekProgress = SeekProgress()
    /**
     * Default startup cache in milliseconds until onCreate reads it from SmartBufferSettings; it
     * is used for both network and file caching.
     */
    private var cacheMs = 1500
    private var picture = PictureMode.FIT
    // Polls the player twice a second: tracks position, resets the retry budget after a minute of
    // steady playback and saves progress every 15 seconds.
    private val tick = object : Runnable {
        override fun run() {
            player?.let { p ->
                capturePosition(p)
                // Progress counts as steady only while the player is playing and the position
                // moved since the last tick. For example, about 120 such ticks in a row (60 s)
                // reset the retry budget, and any stall restarts the count.
                if (p.isPlaying && position > lastTime) {
                    if (stableAt == 0L) stableAt = SystemClock.elapsedRealtime()
                    if (SystemClock.elapsedRealtime() - stableAt >= 60_000) retryBudget.reset()
                } else stableAt = 0L
                lastTime = position
                adapter.refresh()
                // The health line shows buffering percent, cache in seconds, prefetch rounded up
                // to whole MiB, and the profile maximum in seconds. For example, 1500 ms and 1500
                // KiB show as 1.5 and (1500+1023)/1024 = 2.
                controls.health(getString(R.string.compat_prefetch_health,
                    buffering.toInt(), cacheMs / 1000.0, (prefetchKiB + 1023) / 1024,
                    SmartBufferSettings(this@CompatPlaybackActivity).profile().maxMs / 1000))
                if (SystemClock.elapsedRealtime() - savedAt >= 15_000) {
                    saveProgress()
                    savedAt = SystemClock.elapsedRealtime()
                }
            }
            // The loop reposts itself even when there is no player. releaseMedia and startMedia
            // remove the pending callback, which stops the loop or keeps it single.
            handler.postDelayed(this, 500)
        }
    }
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        runOnUiThread {
            when (change) {
                // On a duckable loss, playback continues with the volume lowered to 30.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> player?.setVolume(30)
                AudioManager.AUDIOFOCUS_GAIN -> {
                    player?.setVolume(100)
                    if (pausedForFocus) {
                        pausedForFocus = false
                        requestedPlay = true
                        player?.play()
                    }
                }
                else -> {
                    // A permanent loss also pauses playback but leaves pausedForFocus false, so a
                    // later gain does not restart it.
                    pausedForFocus = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    requestedPlay = false
                    player?.pause()
                }
            }
            // The adapter may not exist yet, so refresh runs only once it has been set up.
            if (::adapter.isInitialized) adapter.refresh()
        }
    }
    /**
     * Built lazily and only on API 26 and later; older versions pass focusListener directly to
     * requestAudioFocus.
     */
    private val focusRequest by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setOnAudioFocusChangeListener(focusListener).build() else null
    }
    /**
     * The document picker returns a null uri when the user cancels, and then nothing happens.
     */
    private val pickSubtitle = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val context = this
        if (uri != null) scope.launch {
            val bytes = try {
                // The whole file is read into memory. A null stream makes !! throw, and the catch
                // turns that, like any read failure, into the same toast.
                context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            } catch (_: Exception) {
                Toast.makeText(context, R.string.subtitle_open_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            // Each pick replaces the same cache file name, so only the latest subtitle file is
            // kept.
            externalSubtitle?.delete()
            externalSubtitle = File(context.cacheDir, "external_subtitle.srt").also { it.writeBytes(bytes) }
            // The current subtitle is disabled before the new file is attached, which selects it.
            player?.setSpuTrack(-1)
            player?.let {
                // The true flag asks LibVLC to select the added subtitle straight away.
                externalSubtitle?.let { subtitle -> it.addSlave(0, subtitle.absolutePath, true) }
                // Records that this player already has the file, so the next Playing event does
                // not add it again.
                subtitlePlayer = it
            }
        }
    }
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguage.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VisualStyle.load(this)
        VisualStyle.playback = true
        // An empty or unparsable url has no scheme and fails the check below.
        url = intent.getStringExtra("url").orEmpty()
        // Saved instance state wins over the intent extra, so a recreated activity resumes from
        // the time stored in onSaveInstanceState.
        position = savedInstanceState?.getLong("position") ?: intent.getLongExtra("position", 0)
        // Any other scheme finishes before prefs, views or controls exist, which is why onStart,
        // saveProgress and the other callbacks check isInitialized.
        if (Uri.parse(url).scheme !in setOf("http", "https", "file", "content")) { finish(); return }
        val master = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // The encrypted "ch_secure" prefs hold the picture mode, the parental and licence state
        // passed to their helpers, and the recent list.
        securePrefs = EncryptedSharedPreferences.create(this, "ch_secure", master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        licenses = LicenseClient(this, securePrefs)
        // A missing or unknown stored name makes valueOf throw, and runCatching falls back to FIT.
        picture = runCatching { PictureMode.valueOf(securePrefs.getString("picture_vod", PictureMode.FIT.name)!!) }
            .getOrDefault(PictureMode.FIT)
        cacheMs = SmartBufferSettings(this).libVlcCacheMs
        // Immersive sticky mode hides the status and navigation bars; FLAG_KEEP_SCREEN_ON keeps
        // the display awake during playback.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(root)
        video = VLCVideoLayout(this)
        root.addView(video, FrameLayout.LayoutParams(-1, -1))
        adapter = CompatPlayerAdapter(
            {
                // Before the first Playing or full-buffer event, ready is false and the controls
                // show buffering.
                CompatPlayerAdapter.Snapshot(if (ended) Player.STATE_ENDED else if (ready) Player.STATE_READY else Player.STATE_BUFFERING,
                    requestedPlay, position, duration, player?.isSeekable == true, rate)
            },
            { value ->
                requestedPlay = value
                // The native player already ended while scrubbing, so it has to be rebuilt to resume.
                if (value && nativeEndedDuringScrub) {
                    nativeEndedDuringScrub = false
                    // releaseMedia calls capturePosition, which can overwrite position with the
                    // old player's time, so the scrub position is kept aside and put back.
                    val resumePosition = position
                    releaseMedia()
                    position = resumePosition
                    // startMedia copies position into seekOnPlaying, so the rebuilt player jumps
                    // to the scrub point once it plays.
                    runCatching { startMedia() }.onFailure { errorDialog() }
                } else if (value) player?.play() else player?.pause()
            },
            { value ->
                val target = value.coerceAtLeast(0L)
                // The requested target and time are recorded so that capturePosition can ask
                // seekProgress whether later player times belong to this seek.
                seekProgress.request(target, SystemClock.elapsedRealtime())
                Diagnostics.record(this, "compat_seek", mapOf(
                    "target_s" to target / 1000,
                    "adult_unlocked" to ParentalSession.adultVisible
                ))
                // Position is set after releaseMedia here, so the release's own capture cannot
                // replace the target. A target of 0 needs no seek, because a fresh player starts
                // at the beginning.
                if (nativeEndedDuringScrub) {
                    nativeEndedDuringScrub = false
                    releaseMedia()
                    position = target
                    runCatching { startMedia() }.onFailure { errorDialog() }
                } else {
                    position = target
                    // A live player seeks in place; position is updated at once so the controls do
                    // not jump back before the next tick.
                    player?.setTime(target)
                }
                adapter.refresh()
            },
            { value ->
                rate = value
                // The rate is also stored, because each Playing event applies it to the player
                // again.
                player?.rate = value
            }
        )
        controls = PlayerControlsView(this,
            intent.getStringExtra("title").orEmpty(),
            true,
            { adapter },
            intent.getStringExtra("poster").orEmpty(),
            url,
            { complete() },
            { chooseTrack(false) },
            { chooseTrack(true) },
            { chooseVideo() },
            { moreMenu() },
            previous = intent.getBooleanExtra("previous", false).let {
                // The previous/next actions exist only when the caller sets the extra, and they
                // leave through complete with episodeStep set.
                if (!it) null else { { episodeStep = -1; complete() } }
            },
            next = intent.getBooleanExtra("next", false).let {
                if (!it) null else { { episodeStep = 1; complete() } }
            },
            streamInfo = { info() },
            picture = { choosePicture() },
            allowNetworkSeekPreviews = securePrefs.getBoolean("seek_network_preview", false)
        )
        root.addView(controls, FrameLayout.LayoutParams(-1, -1))
        // Tapping the video brings the controls back; the first health text shows until the tick
        // replaces it.
        video.setOnClickListener { controls.showControls(true) }
        controls.showControls(true)
        controls.health(getString(R.string.preparing))
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While scrubbing, Back cancels the scrub; otherwise it leaves the player.
                if (controls.isScrubbing) controls.cancelScrub() else complete()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // onCreate may have finished early for an unsupported url, and then nothing else was set
        // up.
        if (!::controls.isInitialized) return
        // Adult items leave at once when ParentalControl reports them as hidden; the reason tells
        // the caller why.
        if (intent.getBooleanExtra("adult", false) &&
            ParentalControl(securePrefs).hidden) {
            complete(reason = "PARENTAL_LOCKED")
            return
        }
        RefreshRuntime.playbackActive = true
        // startJob runs on the main thread and is cancelled in onStop. Each onStart launches a new
        // one, so the gates are checked again after every return to the foreground.
        startJob = scope.launch {
            // Items start as licensed unless the caller passes "licensed" as false, which skips
            // the entitlement and source checks.
            if (intent.getBooleanExtra("licensed", true)) {
                if (!licenses.initializeEntitlement().active) {
                    Toast.makeText(this@CompatPlaybackActivity, R.string.licence_not_set, Toast.LENGTH_LONG).show()
                    complete(reason = "LICENSE_REQUIRED")
                    return@launch
                }
                if (!licenses.sourceAllowed(intent.getStringExtra("source_id").orEmpty())) {
                    Toast.makeText(this@CompatPlaybackActivity, R.string.licence_not_set, Toast.LENGTH_LONG).show()
                    complete(reason = "LICENSE_REQUIRED")
                    return@launch
                }
            }
            startMediaOrError()
            // startupCheck is launched in scope, not inside startJob, so cancelling startJob does
            // not stop it; its own checks on player and ready decide whether it acts.
            scope.launch { startupCheck() }
            // Re-validates the licence every 30 seconds while playing.
            while (isActive) {
                delay(30_000)
                // Both the current entitlement and the source are checked again each round;
                // refresh and reportUsage run only after the checks pass.
                if (intent.getBooleanExtra("licensed", true) &&
                    (!licenses.current().active ||
                    !licenses.sourceAllowed(intent.getStringExtra("source_id").orEmpty()))) {
                    complete(reason = "LICENSE_REQUIRED")
                    return@launch
                }
                licenses.refresh()
                licenses.reportUsage()
            }
        }
    }

    // Reconnects when the stream has not started within the buffer profile's budget.
    private suspend fun startupCheck() {
        // For example, a profile maximum of 8000 ms and a cacheMs of 1500 give a 9.5 s wait before
        // the check.
        delay(SmartBufferSettings(this).profile().maxMs.toLong() + cacheMs)
        // This acts only if neither a Playing event nor 100 percent buffering has arrived, nothing
        // has ended, a player still exists and the activity is not finishing.
        if (!ready && !ended && player != null && !isFinishing) recover()
    }

    private fun startMediaOrError() {
        // Any exception during setup is recorded and shown as the error dialog instead of crashing
        // the activity.
        runCatching { startMedia() }.onFailure { error ->
            Diagnostics.record(this, "compat_init_failed", mapOf(
                "type" to error.javaClass.simpleName.uppercase().replace(Regex("[^A-Z0-9_]"), "_").take(70)
            ))
            errorDialog()
        }
    }

    /**
     * openFileDescriptor can throw this for content URIs; startMediaOrError and the seek and play
     * lambdas catch it.
     */
    @Throws(FileNotFoundException::class)
    private fun startMedia() {
        // Calling this again while a player exists does nothing, which keeps recover and the scrub
        // rebuild from stacking engines.
        if (isFinishing || player != null) return
        stableAt = 0
        lastTime = position
        val focusGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            audioManager.requestAudioFocus(checkNotNull(focusRequest)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        else audioManager.requestAudioFocus(focusListener,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        // If focus is refused, playback is built but starts paused; the Playing handler pauses it,
        // and only the user can start it again.
        requestedPlay = requestedPlay && focusGranted
        // Only the language part of the app language is kept: for example "pt-BR" becomes "pt" for
        // both the audio and the subtitle preference.
        val language = AppLanguage.selected(this).substringBefore('-')
        val options = arrayListOf(
            "--no-video-title-show",
            "--aout=android_audiotrack",
            "--android-display-chroma=RV32",
            "--audio-language=$language",
            "--sub-language=$language")
        // A new LibVLC instance is created for each start; releaseMedia releases it together with
        // the player.
        val vlc = LibVLC(this, options)
        lib = vlc
        ended = false
        MediaPlayer(vlc).also { mp ->
            player = mp
            mp.setAudioOutput("android_audiotrack")
            // Digital passthrough is turned off so audio is decoded to PCM, which the "pcm_audio"
            // diagnostic and the info text report.
            mp.setAudioDigitalOutputEnabled(false)
            // attachViews renders into the layout with subtitles enabled, and
            // VideoOutputSettings.texture chooses between a TextureView and a SurfaceView.
            mp.attachViews(video, null, true, VideoOutputSettings.texture(this))
            applyPicture()
            // The kind of view LibVLC created is worked out from its child view ids, only for the
            // diagnostic record.
            val surfaceType = when {
                video.findViewById<View>(org.videolan.R.id.surface_video) is SurfaceView ->
                    "SURFACE_VIEW"
                video.findViewById<View>(org.videolan.R.id.texture_video) is TextureView ->
                    "TEXTURE_VIEW"
                else -> "OTHER"
            }
            Diagnostics.record(this, "video_output_attached", mapOf(
                "engine" to "LIBVLC",
                "type" to surfaceType,
                "software_video_requested" to securePrefs.getBoolean("compat_software_video", false)
            ))
            mp.setEventListener { event ->
                runOnUiThread {
                    // Ignore events from a player that has since been replaced or released.
                    if (player !== mp || isFinishing) return@runOnUiThread
                    when (event.type) {
                        MediaPlayer.Event.Buffering -> {
                            buffering = event.buffering
                            // Rebuffering below 100 percent clears ready, so the controls show
                            // buffering again until the buffer is full.
                            ready = buffering >= 100f
                        }
                        MediaPlayer.Event.Playing -> {
                            ready = true
                            buffering = 100f
                            // The stored resume point is applied once, on the first Playing event,
                            // and then cleared so capturePosition can track the player again.
                            if (seekOnPlaying > 0) {
                                seekProgress.request(
                                    seekOnPlaying, SystemClock.elapsedRealtime()
                                )
                                mp.setTime(seekOnPlaying)
                                seekOnPlaying = 0L
                            }
                            // play() is always called at startup, so a requested pause is applied
                            // only once the player reports Playing.
                            if (!requestedPlay) mp.pause()
                            mp.rate = rate
                            applySubtitlePreference()
                            // Each rebuilt player needs the external subtitle attached again,
                            // since slaves belong to the old player; later Playing events keep it.
                            if (subtitlePlayer !== mp) externalSubtitle?.let { mp.addSlave(0, it.absolutePath, true); subtitlePlayer = mp }
                            Diagnostics.record(this, "compat_playing", mapOf("pcm_audio" to true))
                        }
                        MediaPlayer.Event.EndReached -> {
                            // While scrubbing, position holds the scrub point, so the player's end
                            // time must not replace it before the policy decides.
                            if (!controls.isScrubbing) capturePosition(mp)
                            // The policy chooses one of three actions from position, duration and
                            // whether the user is scrubbing: wait for the seek, reconnect, or
                            // finish.
                            when (PlaybackEndPolicy.action(
                                position, duration, controls.isScrubbing
                            )) {
                                PlaybackEndPolicy.Action.WAIT_FOR_SEEK -> {
                                    nativeEndedDuringScrub = true
                                    Diagnostics.record(this, "compat_end_during_seek")
                                }
                                PlaybackEndPolicy.Action.RECOVER -> {
                                    Diagnostics.record(this, "compat_premature_end", mapOf(
                                        "position_s" to position / 1000,
                                        "duration_s" to duration / 1000
                                    ))
                                    recover()
                                }
                                PlaybackEndPolicy.Action.FINISH -> {
                                    // ended is set before complete, so capturePosition pins
                                    // position to duration and the result carries ended=true.
                                    ended = true
                                    complete(reason = "END_REACHED")
                                }
                            }
                        }
                        MediaPlayer.Event.EncounteredError -> {
                            Diagnostics.record(this, "compat_playback_error")
                            recover()
                        }
                        // Streams that appear after Playing, such as late subtitle tracks, get the
                        // subtitle preference applied too.
                        MediaPlayer.Event.ESAdded -> applySubtitlePreference()
                    }
                    // The controls are refreshed after every event that gets past the identity
                    // check, including types this code does not handle.
                    adapter.refresh()
                }
            }
            // Content URIs are opened as a read-only descriptor, which is kept in descriptor until
            // releaseMedia closes it; other schemes are passed to LibVLC as a Uri.
            val media = if (Uri.parse(url).scheme == "content") {
                descriptor = contentResolver.openFileDescriptor(Uri.parse(url), "r")
                Media(vlc, checkNotNull(descriptor).fileDescriptor)
            } else Media(vlc, Uri.parse(url))
            val runtime = Runtime.getRuntime()
            val lowRam = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .isLowRamDevice
            // Prefetch applies only to URLs that ProviderUrls.isWeb accepts; the memory target
            // uses the low-RAM flag, the maximum heap and the heap in use (total minus free).
            prefetchKiB = if (ProviderUrls.isWeb(url)) SmartBufferPolicy.libVlcPrefetchKiB(
                SmartBufferSettings(this).mode,
                SmartBufferSettings(this).targetSeconds,
                SmartBufferPolicy.memoryTargetBytes(lowRam, runtime.maxMemory(),
                    runtime.totalMemory() - runtime.freeMemory())
            ) else 0
            if (prefetchKiB > 0) {
                media.addOption(":stream-filter=prefetch")
                media.addOption(":prefetch-buffer-size=$prefetchKiB")
                // Each prefetch read asks for 65536 bytes.
                media.addOption(":prefetch-read-size=65536")
            }
            Diagnostics.record(this, "compat_buffer_profile", mapOf(
                "startup_ms" to cacheMs,
                "prefetch_kib" to prefetchKiB,
                "target_s" to SmartBufferSettings(this).profile().maxMs / 1000
            ))
            media.addOption(":network-caching=$cacheMs")
            media.addOption(":file-caching=$cacheMs")
            // Hardware decoding is on unless "compat_software_video" is set; the second argument
            // does not force it.
            media.setHWDecoderEnabled(
                !securePrefs.getBoolean("compat_software_video", false), false
            )
            mp.media = media
            // The media is released once the player holds it, so this method keeps no reference of
            // its own.
            media.release()
            // With a position of 0 there is nothing to seek to, because seekOnPlaying stays 0.
            seekOnPlaying = position
            mp.play()
        }
        // Removing before posting keeps a single tick loop running even after repeated starts.
        handler.removeCallbacks(tick)
        handler.post(tick)
        Diagnostics.record(this, "compat_playback_started", mapOf(
            "engine" to "LIBVLC",
            "cache_ms" to cacheMs,
            "output" to VideoOutputSettings.label(this),
            "software_video_requested" to
                securePrefs.getBoolean("compat_software_video", false)
        ))
    }

    private fun capturePosition(p: MediaPlayer) {
        // Player time is taken only when no resume seek is pending, the time is not negative and
        // seekProgress.accepts agrees for that time and the current clock.
        if (seekOnPlaying == 0L && p.time >= 0 &&
            seekProgress.accepts(p.time, SystemClock.elapsedRealtime())) {
            position = p.time
        }
        // A length of 0 or below, as for an unknown length, leaves the last known duration in
        // place.
        if (p.length > 0) duration = p.length
        // After the end, position is pinned to duration, so the saved progress shows the item as
        // finished.
        if (ended && duration > 0) position = duration
    }

    private fun releaseMedia() {
        // The tick is stopped and the final time captured before player is set to null. Any event
        // that still arrives then fails the identity check in the listener.
        handler.removeCallbacks(tick)
        player?.let {
            capturePosition(it)
            player = null
            it.setEventListener(null)
            it.stop()
            it.detachViews()
            it.release()
        }
        lib?.release()
        lib = null
        descriptor?.close()
        descriptor = null
        // Only ready is reset here; ended, buffering and position survive a rebuild.
        ready = false
    }

    private fun applySubtitlePreference() {
        val p = player ?: return
        val prefs = getSharedPreferences("playback", MODE_PRIVATE)
        // An explicit off setting wins. A manual choice or a picked subtitle file leaves the
        // current track untouched.
        if (prefs.getBoolean("subtitles_off", false)) p.setSpuTrack(-1)
        else if (externalSubtitle == null && prefs.getString("subtitle_mode", "AUTO") == "AUTO") p.setSpuTrack(preferredSubtitle(p))
    }

    private fun preferredSubtitle(p: MediaPlayer): Int {
        // With no media the result is -1, the same value used for no track.
        val media = p.media ?: return -1
        return try {
            // Only text tracks are paired as (id, language); a missing language becomes an empty
            // string.
            val tracks = List(media.trackCount) { index -> media.getTrack(index) }
                .filter { it.type == IMedia.Track.Type.Text }
                .map { it.id to (it.language ?: "") }
            CompatTrackPolicy.preferredSubtitle(AppLanguage.selected(this), tracks)
        } finally {
            // The media reference is released in finally, even if reading tracks throws.
            media.release()
        }
    }

    private fun recover() {
        // Only one reconnect can be pending; further errors while it waits are ignored.
        if (retryJob?.isActive == true) return
        val delayMs = if (SmartBufferSettings(this).reconnect)
            retryBudget.nextDelayMs() else null
        // When reconnecting is turned off or the budget has no delay left, the user gets the error
        // dialog instead.
        if (delayMs == null) { errorDialog(); return }
        releaseMedia()
        controls.health(getString(R.string.reconnecting))
        retryJob = scope.launch {
            delay(delayMs)
            // The activity may have started finishing during the wait, and then no new player is
            // built.
            if (isFinishing) return@launch
            startMediaOrError()
        }
    }

    private fun errorDialog() {
        // Only one error dialog is shown at a time, and none while finishing.
        if (isFinishing || errorBox?.isShowing == true) return
        errorBox = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.compat_player)
            .setMessage(R.string.compat_failed)
            .setPositiveButton(R.string.compat_try_standard) { _, _ -> complete(standard = true) }
            .setNegativeButton(R.string.back) { _, _ -> complete() }
            .setCancelable(false).show()
    }

    private fun chooseTrack(subtitle: Boolean) {
        val p = player ?: return
        val tracks = if (subtitle) p.spuTracks else p.audioTracks
        // Int.MIN_VALUE stands for the automatic subtitle choice, -1 for no track.
        val names = mutableListOf<String>(); val ids = mutableListOf<Int>()
        if (subtitle) {
            names += getString(R.string.compat_auto_language,
                Locale.forLanguageTag(AppLanguage.selected(this)).getDisplayName(Locale.forLanguageTag(AppLanguage.selected(this)))); ids += Int.MIN_VALUE
            names += getString(R.string.compat_none); ids += -1
        }
        // Negative ids from LibVLC are skipped, because "none" is already offered as -1.
        tracks?.filter { it.id >= 0 }?.forEach {
            names += it.name.ifBlank { getString(if (subtitle) R.string.subtitles_title else R.string.audio_title) }; ids += it.id
        }
        // The lists can only be empty for audio, since the subtitle list always has the auto and
        // none entries.
        if (names.isEmpty()) { Toast.makeText(this, R.string.compat_no_tracks, Toast.LENGTH_LONG).show(); return }
        // The checked entry follows the stored mode. If the id is not in ids, indexOf returns -1
        // and no entry is checked.
        val current = if (subtitle) {
            when (getSharedPreferences("playback", MODE_PRIVATE).getString("subtitle_mode", "AUTO")) {
                "AUTO" -> Int.MIN_VALUE
                "NONE" -> -1
                else -> p.spuTrack
            }
        } else p.audioTrack
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(if (subtitle) R.string.subtitles_title else R.string.audio_title)
            .apply {
                if (subtitle) setCustomTitle(LinearLayout(this@CompatPlaybackActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(TvUi.dp(context, 24), TvUi.dp(context, 18), TvUi.dp(context, 24), TvUi.dp(context, 8))
                    addView(TvUi.text(context, getString(R.string.subtitles_title), 20f, true))
                    // The note under the title says whether any real subtitle track exists.
                    val noteRes = if (ids.any { it >= 0 }) R.string.track_off_note else R.string.track_not_available
                    addView(TvUi.text(context, getString(noteRes), 14f).apply {
                        setPadding(0, TvUi.dp(context, 10), 0, 0); setTextColor(TvUi.MUTED)
                    })
                })
            }
            .setSingleChoiceItems(names.toTypedArray(), ids.indexOf(current)) { dialog, which ->
                val id = ids[which]
                if (subtitle) {
                    // Auto works out the preferred track again now, using the same policy as
                    // applySubtitlePreference.
                    p.setSpuTrack(if (id == Int.MIN_VALUE) preferredSubtitle(p) else id)
                    // The mode is saved so that later Playing and ESAdded events, and the next
                    // playback, keep the choice.
                    getSharedPreferences("playback", MODE_PRIVATE).edit()
                        .putBoolean("subtitles_off", id == -1)
                        .putString("subtitle_mode", when (id) {
                            Int.MIN_VALUE -> "AUTO"
                            -1 -> "NONE"
                            else -> "MANUAL"
                        }).apply()
                } else if (!p.setAudioTrack(id)) Toast.makeText(this,R.string.compat_no_tracks,Toast.LENGTH_LONG).show()
                dialog.dismiss()
                if (subtitle && id == -1) Toast.makeText(this, R.string.track_off_note, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun chooseVideo() {
        val p = player ?: return
        // Negative ids are dropped; with no real video tracks the menu does not open.
        val tracks = p.videoTracks?.filter { it.id >= 0 }.orEmpty()
        if (tracks.isEmpty()) return
        val names = tracks.map { it.name }
        // If the current track is not in the list, -1 leaves every entry unchecked.
        val current = tracks.indexOfFirst { it.id == p.videoTrack }
        androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.video_quality)
            .setSingleChoiceItems(names.toTypedArray(), current) { dialog, which ->
                p.setVideoTrack(tracks[which].id)
                dialog.dismiss()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun pictureLabel(mode: PictureMode) = getString(when (mode) {
        PictureMode.FIT -> R.string.picture_fit
        PictureMode.ZOOM -> R.string.picture_zoom
        PictureMode.STRETCH -> R.string.picture_stretch
        PictureMode.WIDE -> R.string.picture_wide
        PictureMode.CLASSIC -> R.string.picture_classic
    })

    private fun choosePicture() {
        val modes = PictureMode.entries
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.picture_format)
            .setSingleChoiceItems(modes.map { pictureLabel(it) }.toTypedArray(),
                modes.indexOf(picture)) { dialog, which ->
                picture = modes[which]
                // The mode is saved under "picture_vod", the same key onCreate reads.
                securePrefs.edit().putString("picture_vod", picture.name).apply()
                applyPicture()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun applyPicture() {
        // Each picture mode maps to one LibVLC scale type; with no player only the label changes.
        player?.videoScale = when (picture) {
            PictureMode.FIT -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            PictureMode.ZOOM -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            PictureMode.STRETCH -> MediaPlayer.ScaleType.SURFACE_FILL
            PictureMode.WIDE -> MediaPlayer.ScaleType.SURFACE_16_9
            PictureMode.CLASSIC -> MediaPlayer.ScaleType.SURFACE_4_3
        }
        // The label is updated only once the controls exist.
        if (::controls.isInitialized) controls.pictureLabel(pictureLabel(picture))
    }

    private fun moreMenu() {
        // The order of these items matches the indices handled below; item 3 exists only while
        // adult content is unlocked.
        val items = mutableListOf(
            getString(R.string.playback_speed),
            getString(R.string.subtitle_external),
            getString(R.string.compat_engine_standard))
        if (ParentalSession.adultVisible) items += getString(R.string.pin_lock)
        AlertDialog.Builder(this).setTitle(R.string.player_more)
            .setItems(items.toTypedArray()) { _, which -> when (which) {
                0 -> speedMenu()
                // launch can throw when no document picker is available, and that is reported with
                // the same toast as a failed read.
                1 -> runCatching { pickSubtitle.launch(arrayOf(
                    "text/*", "application/x-subrip", "application/octet-stream")) }.onFailure { Toast.makeText(this, R.string.subtitle_open_failed, Toast.LENGTH_LONG).show() }
                2 -> complete(standard = true, reason = "ENGINE_SWITCH")
                3 -> { ParentalSession.lock(); complete(reason = "PARENTAL_LOCKED") }
            } }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun speedMenu() {
        val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        AlertDialog.Builder(this).setTitle(R.string.playback_speed)
            .setItems(speeds.map { "$it×" }.toTypedArray()) { _, which ->
                adapter.setPlaybackSpeed(speeds[which])
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun info() {
        AlertDialog.Builder(this).setTitle(R.string.stream_info)
            .setMessage("${getString(R.string.compat_prefetch_health,
                buffering.toInt(), cacheMs / 1000.0, (prefetchKiB + 1023) / 1024,
                SmartBufferSettings(this).profile().maxMs / 1000)}\nLibVLC · PCM · ${getString(R.string.compat_retry_info, retryBudget.attempts)}\n${getString(R.string.video_output_info, VideoOutputSettings.label(this), securePrefs.getBoolean("compat_software_video", false).toString())}")
            .setPositiveButton(R.string.close, null).show()
    }

    // Puts the current item at the front of the recent list, dropping older entries with the same key.
    private fun saveProgress() {
        // This can run from onStop or complete after onCreate finished early, before the prefs
        // existed.
        if (!::securePrefs.isInitialized) return
        // Without valid channel JSON from the caller there is nothing to save.
        val current = runCatching { JSONObject(intent.getStringExtra("channel").orEmpty()) }.getOrNull() ?: return
        val old = runCatching { JSONArray(securePrefs.getString("recent", "[]")) }.getOrDefault(JSONArray())
        val recent = JSONArray().put(current.put("position", position).put("duration", duration))
        // Entries are matched by resumeKey, or by url when resumeKey is blank.
        val key = current.optString("resumeKey").ifBlank { current.optString("url") }
        for (index in 0 until old.length()) old.optJSONObject(index)?.let { saved ->
            val savedKey = saved.optString("resumeKey").ifBlank { saved.optString("url") }
            // The list is capped at 12 entries including the current one: for example, 20 older
            // unique entries keep only the newest 11.
            if (savedKey != key && recent.length() < 12) recent.put(saved)
        }
        securePrefs.edit().putString("recent", recent.toString()).apply()
    }

    private fun complete(standard: Boolean = false, reason: String = "BACK") {
        // Events, Back, the licence loop and dialogs can all call this, but only the first call
        // acts.
        if (finishing) return
        finishing = true
        Diagnostics.record(this, "compat_return", mapOf(
            "reason" to reason,
            "adult_unlocked" to ParentalSession.adultVisible,
            "scrubbing" to (::controls.isInitialized && controls.isScrubbing)
        ))
        // The position is taken before the release so the result reflects the last player time.
        player?.let { capturePosition(it) }
        releaseMedia()
        saveProgress()
        // The result carries the reason, the original channel JSON, position, duration, whether
        // the end was reached and the engine request.
        val output = Intent()
            .putExtra("return_reason", reason)
            .putExtra("channel", intent.getStringExtra("channel"))
            .putExtra("position", position)
            .putExtra("duration", duration)
            .putExtra("ended", ended)
            .putExtra("standard", standard)
        episodeStep?.let { output.putExtra("episode_step", it) }
        setResult(RESULT_OK, output)
        finish()
    }

    /**
     * The live player time is preferred; after a release, the last captured position is saved
     * instead.
     */
    override fun onSaveInstanceState(outState: Bundle) { outState.putLong("position", player?.time ?: position); super.onSaveInstanceState(outState) }
    /**
     * onStop tears everything down; onStart rebuilds from the kept position, which startMedia
     * turns into a resume seek.
     */
    override fun onStop() {
        ParentalSession.background()
        RefreshRuntime.playbackActive = false
        startJob?.cancel()
        retryJob?.cancel()
        errorBox?.dismiss()
        errorBox = null
        if (::controls.isInitialized) controls.hideControls()
        releaseMedia()
        saveProgress()
        // Focus is given up the same way it was requested: with the request object on API 26 and
        // later, and with the listener on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focusRequest?.let(audioManager::abandonAudioFocusRequest)
        else audioManager.abandonAudioFocus(focusListener)
        super.onStop()
    }
    override fun onDestroy() {
        if (::controls.isInitialized) controls.stopUpdates()
        // Cancelling the scope stops any pending reconnect or startup check; releaseMedia is safe
        // to repeat because it checks player, lib and descriptor for null.
        scope.cancel(); releaseMedia()
        if (::adapter.isInitialized) adapter.release()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Only key-down events are handled here; other events, or any event before setup, go to
        // the default handling.
        if (!::controls.isInitialized || event.action != android.view.KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        when (event.keyCode) {
            // Left and right seek only while the controls are hidden; otherwise they fall through
            // for focus movement.
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> if (!controls.isShowing) return controls.keyboardSeek(event)
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> if (!controls.isShowing) return controls.keyboardSeek(event)
            android.view.KeyEvent.KEYCODE_DPAD_CENTER -> if (!controls.isShowing) {
                controls.showControls(true)
                return true
            }
            android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Toggling through the adapter uses the same path as the play/pause button.
                adapter.playWhenReady = !adapter.playWhenReady
                controls.showControls()
                return true
            }
            android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                // Fast-forward jumps 30 s ahead and rewind 10 s back.
                controls.seekBy(30_000)
                return true
            }
            android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                controls.seekBy(-10_000)
                return true
            }
            android.view.KeyEvent.KEYCODE_MENU -> {
                // Both the menu and info keys open the stream info dialog.
                info()
                return true
            }
            android.view.KeyEvent.KEYCODE_INFO -> {
                info()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
