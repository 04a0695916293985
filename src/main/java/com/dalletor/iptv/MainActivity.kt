/*
 * Owns the app-wide state and swaps whole screens in and out of a single FrameLayout shell.
 * onCreate builds the encrypted preferences and the stores and clients that read them, registers
 * the result launchers, shows the dashboard, then starts the library load, the update check and
 * the trial check as separate coroutines. show is the single entry for changing screens: it stops
 * playback and replaces the shell's only child, and panel and home both go through it. Favourites
 * and recent history are JSON arrays in the encrypted preferences, newest first, deduplicated by
 * identity() and capped at 200 and 12 entries. The companion supplies the shared preferences file
 * and static forwarders into extension functions.
 */
package com.dalletor.iptv

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/** The launcher: holds the app's state and builds every screen in code. */
class MainActivity : AppCompatActivity() {
    /**
     * channelJson and channelFromJson cover every field but isRecording, so channels read back
     * from favourites or history always have it false.
     */
    data class Channel(
        val name: String,
        val url: String,
        val id: String = "",
        val group: String = "",
        val sourceId: String = "",
        val vod: Boolean = false,
        val series: Boolean = false,
        val seriesId: String = "",
        val poster: String = "",
        val streamId: String = "",
        val description: String = "",
        val year: String = "",
        val rating: String = "",
        val archiveDays: Int = 0,
        val adult: Boolean = false,
        val isRecording: Boolean = false,
        val parentSeriesId: String = "",
        val resumeKey: String = "",
    )

    /**
     * Set first in onCreate, because the playlist store, licence client and parental control are
     * all built from it.
     */
    lateinit var prefs: SharedPreferences
    var sources: MutableList<PlaylistSource> = mutableListOf()
    lateinit var playlistStore: PlaylistStore
    var catalogue: CatalogDatabase? = null
    val catalogueReady = CompletableDeferred<Unit>()
    val channels: MutableList<Channel> = mutableListOf()
    /**
     * Used only while a catalogue database exists; catalogueSize otherwise counts the in-memory
     * channels list.
     */
    var catalogueCounts: Map<String, Int> = emptyMap()
    var adultIdentities: Set<String> = emptySet()
    var parentalCatalogReady = false
    var onDashboard = false
    var foreground = false
    lateinit var shell: FrameLayout
    var root: View? = null
    /**
     * Connections time out after 15 s and reads after 60 s.
     */
    val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    /**
     * Download progress from the provider client goes to playlistBytes as done and total.
     */
    val providerClient = ProviderClient(progress = { done, total -> playlistBytes(done, total) })
    /**
     * lateinit, so home checks isInitialized before reading it.
     */
    internal lateinit var licenses: LicenseClient
    lateinit var parental: ParentalControl
    var parentalDialog: AlertDialog? = null
    internal var engine: SmartBufferEngine? = null
    var playerView: PlayerView? = null
    var currentChannel: Channel? = null
    val xmlGuide: MutableMap<String, List<GuideProgramme>> = mutableMapOf()
    internal val guideCache = GuideCache()
    /**
     * At most four guide tasks can hold a permit at once.
     */
    val guidePermits = Semaphore(4)
    var cacheBusy = false
    var libraryJob: Job? = null
    var browserSection = "live"
    var lastEpisodes: Pair<Channel, List<Channel>>? = null
    var playlistStage = 0
    var playlistProgress: ProgressBar? = null
    var playlistProgressLabel: TextView? = null
    var playlistLoadDialog: Dialog? = null
    var playlistLoadJob: Job? = null
    var readyApk: File? = null
    var downloadDialog: Dialog? = null
    lateinit var installPermission: ActivityResultLauncher<Intent>
    lateinit var compatPlayback: ActivityResultLauncher<Intent>
    /** Create-document, open-document and folder pickers (backup, recordings, subtitle files). */
    lateinit var pickers: DocumentPickers
    var nativeUpdateJob: Job? = null
    internal var supportSession: RemoteSupportClient.Session? = null
    var supportText: TextView? = null
    var supportBadge: View? = null
    var supportJob: Job? = null
    /** Runs while a channel plays: licence watch, usage reports, remembered position, subtitles. */
    internal var playbackJobs: List<Job> = emptyList()
    internal var libraryView: LibraryView? = null

    /**
     * The base context is wrapped before anything reads resources, so screens resolve strings in
     * the language chosen by AppLanguage.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguage.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VisualStyle.load(this)
        prefs = securePreferences(this)
        playlistStore = PlaylistStore(prefs)
        sources = playlistStore.read()
        licenses = LicenseClient(this, prefs)
        parental = ParentalControl(prefs)
        // Both launchers are registered in onCreate, because AndroidX requires registration before
        // the activity reaches STARTED.
        installPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { installReadyUpdate() }
        compatPlayback = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { compatResult(it) }
        pickers = DocumentPickers(this)
        shell = FrameLayout(this).apply { setBackgroundColor(TvUi.BG) }
        setContentView(shell)
        // The back key is routed through NavigateBackCallback.
        onBackPressedDispatcher.addCallback(this, NavigateBackCallback(this))
        // home runs after licenses exists, so the first dashboard can already show the trial badge
        // and licence state.
        home()
        val guard = getSharedPreferences("startup_guard", MODE_PRIVATE)
        // A catalogue restore that an earlier process never finished is not tried again.
        if (guard.getBoolean("restoring", false) && guard.getString("restore_session", null) != Diagnostics.session)
            guard.edit().putBoolean("restoring", false).putBoolean("restore_disabled", true).apply()
        // The three start-up tasks run independently; only the licence check is wrapped, and its
        // failure is recorded by exception class name alone.
        lifecycleScope.launch { loadLibrary(guard) }
        lifecycleScope.launch { checkForUpdate() }
        lifecycleScope.launch {
            try { checkTrialStatus() } catch (error: Exception) {
                Diagnostics.record(this@MainActivity, "licence_start_failed", mapOf("type" to error.javaClass.simpleName))
            }
        }
    }

    override fun onStart() { super.onStart(); foreground = true }

    override fun onStop() { foreground = false; super.onStop() }

    /**
     * Playback is stopped before the activity is torn down.
     */
    override fun onDestroy() { stopPlayback(); super.onDestroy() }

    fun catalogueSize(): Int = if (catalogue != null) catalogueCounts.values.sum() else channels.size

    /** Replaces the current screen with [view]. */
    fun show(view: View, dashboard: Boolean = false) {
        // Every screen change stops playback first, so leaving the player by any route ends it.
        stopPlayback()
        libraryView = null
        onDashboard = dashboard
        shell.removeAllViews()
        // -1, -1 is MATCH_PARENT both ways, so the new screen fills the shell.
        shell.addView(view, FrameLayout.LayoutParams(-1, -1))
        root = view
        // removeAllViews also dropped the support indicator, so it is added again on each screen.
        supportIndicator()
    }

    fun home() {
        // Cancelling libraryJob ends any library work that belongs to the screen being left.
        libraryJob?.cancel(); libraryJob = null
        val status = if (::licenses.isInitialized) licenses.current() else null
        // The badge appears only for an active trial; any other status, or no licence client yet,
        // leaves it null.
        val label = status?.let { if (it.active && it.license?.plan == "trial") t(R.string.trial_badge, licenses.trialDaysLeft()) else null }
        // Several keys share targets: epg and catchup open the live list, and buffer opens
        // settings like settings does.
        val actions = mapOf<String, () -> Unit>(
            "home" to { home() }, "live" to { showChannels("live") }, "movies" to { showChannels("movies") },
            "series" to { showChannels("series") }, "epg" to { showChannels("live") }, "catchup" to { showChannels("live") },
            "favorites" to { showFavorites() }, "settings" to { settingsMenu() },
            "account" to { licenseForm() }, "playlists" to { sourcesMenu() }, "buffer" to { settingsMenu() },
            "contact" to { contactForm() }, "network" to { speedTest() },
        )
        // Only the three newest visible history items become cards; each resumes playback at its
        // saved position.
        val recent = history().take(3).map { (channel, progress) ->
            DashboardCard(channel.name, channel.group, progress.fraction) { play(channel, progress.position) }
        }
        // Connected means the system reports an active network, not that it can reach anything.
        val connected = getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
        // VisualStyle.original selects the classic dashboard; both views receive the same data.
        val view = if (VisualStyle.original) ClassicDashboardView(this, connected, status?.active == true, recent, actions, label)
        else DashboardView(this, connected, status?.active == true, recent, actions, label)
        show(view, dashboard = true)
    }

    /** A plain vertical screen with a title; returns the column that holds its content. */
    fun panel(title: String? = null): LinearLayout {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(TvUi.dp(context, 48), TvUi.dp(context, 28), TvUi.dp(context, 48), TvUi.dp(context, 28))
        }
        if (title != null) column.addView(TvUi.text(this, title, 24f, true).apply { setPadding(0, 0, 0, TvUi.dp(context, 16)) })
        // show sets root to the ScrollView, so root is reassigned right after to the inner column
        // that callers fill.
        show(ScrollView(this).apply { isFillViewport = true; addView(column) })
        root = column
        TvFocus.initial(column)
        return column
    }

    fun status(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Full width, wrap height, with an 8 dp gap below, so buttons added in sequence stack evenly.
     */
    fun btn(label: String, action: () -> Unit): View = TvUi.button(this, label, action).apply {
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = TvUi.dp(context, 8) }
    }

    /** A muted line of explanation under a screen's controls. */
    fun note(screen: LinearLayout, label: Int) =
        screen.addView(TvUi.text(this, t(label), 13f).apply { setTextColor(TvUi.MUTED); setPadding(0, 0, 0, TvUi.dp(context, 8)) })

    /** The body of a dialog: a column padded from the dialog's edges, [top] dp below its title. */
    fun dialogColumn(top: Int = 12, vararg views: View) = LinearLayout(this).apply {
        // The bottom padding is 0; because views is a vararg after a defaulted parameter, callers
        // that pass views must pass top positionally.
        orientation = LinearLayout.VERTICAL; setPadding(TvUi.dp(context, 24), TvUi.dp(context, top), TvUi.dp(context, 24), 0)
        views.forEach(::addView)
    }

    fun navigateBack() {
        // Back from the player returns to the last browser section, back on the dashboard closes
        // the activity, and any other screen goes to the dashboard.
        when {
            // The section is read before stopPlayback, and showChannels then reopens that section.
            playerView != null -> { val section = browserSection; stopPlayback(); showChannels(section) }
            onDashboard -> finish()
            else -> home()
        }
    }

    // ---- Favourites and history -------------------------------------------------------------

    fun channelJson(channel: Channel): JSONObject = JSONObject()
        .put("name", channel.name).put("url", channel.url).put("id", channel.id).put("group", channel.group)
        .put("source", channel.sourceId).put("vod", channel.vod).put("series", channel.series).put("seriesId", channel.seriesId)
        .put("poster", channel.poster).put("streamId", channel.streamId).put("description", channel.description)
        .put("year", channel.year).put("rating", channel.rating).put("archiveDays", channel.archiveDays)
        .put("adult", channel.adult).put("parentSeriesId", channel.parentSeriesId).put("resumeKey", channel.resumeKey)

    /**
     * Missing keys read as "", false or 0; the positional arguments follow the constructor order
     * up to adult, and isRecording keeps its default of false.
     */
    fun channelFromJson(item: JSONObject): Channel = Channel(
        item.optString("name"), item.optString("url"), item.optString("id"), item.optString("group"),
        item.optString("source"), item.optBoolean("vod"), item.optBoolean("series"), item.optString("seriesId"),
        item.optString("poster"), item.optString("streamId"), item.optString("description"), item.optString("year"),
        item.optString("rating"), item.optInt("archiveDays"), item.optBoolean("adult"),
        parentSeriesId = item.optString("parentSeriesId"), resumeKey = item.optString("resumeKey"),
    )

    /**
     * A missing key reads as "[]", and malformed JSON gives an empty list instead of an exception.
     */
    private fun entries(key: String): List<JSONObject> = runCatching {
        val array = JSONArray(prefs.getString(key, "[]"))
        List(array.length()) { array.getJSONObject(it) }
    }.getOrDefault(emptyList())

    /**
     * Only the first limit items are kept, so with newest-first lists the oldest entries fall off.
     */
    private fun saveEntries(key: String, items: List<JSONObject>, limit: Int) {
        prefs.edit().putString(key, JSONArray(items.take(limit)).toString()).apply()
    }

    fun favorites(): List<Channel> = entries("favorites").map(::channelFromJson)

    fun favoriteKeys(): Set<String> = favorites().map { it.identity() }.toSet()

    /**
     * Removes every entry with the same identity; if nothing was removed, the channel is added at
     * the front. Example: 3 stored, none match, so kept.size 3 equals 3 and it is added.
     */
    fun toggleFavorite(channel: Channel) {
        val kept = entries("favorites").filterNot { channelFromJson(it).identity() == channel.identity() }
        val added = kept.size == entries("favorites").size
        // New favourites go first, so past 200 the oldest favourite is dropped.
        saveEntries("favorites", if (added) listOf(channelJson(channel)) + kept else kept, 200)
        status(t(if (added) R.string.favorite_add else R.string.favorite_remove))
    }

    /** Watched items, newest first; adult ones stay hidden while parental control hides them. */
    fun history(): List<Pair<Channel, WatchProgress>> = entries("recent").map {
        // Entries saved without position or duration read as 0.
        channelFromJson(it) to WatchProgress(it.optLong("position"), it.optLong("duration"))
    }.filterNot { (channel, _) -> parental.hidden && adult(channel) }

    /** Adult by its own flag, its group or name, or the catalogue's classification. */
    fun adult(channel: Channel) = AdultContentPolicy.isAdult(channel.group, channel.name, channel.adult) || channel.identity() in adultIdentities

    /**
     * Recordings never enter history; other items move to the front under their identity, keeping
     * at most 12.
     */
    fun remember(channel: Channel, position: Long, duration: Long) {
        if (channel.isRecording) return
        val others = entries("recent").filterNot { channelFromJson(it).identity() == channel.identity() }
        saveEntries("recent", listOf(channelJson(channel).put("position", position).put("duration", duration)) + others, 12)
    }

    /**
     * commit is synchronous and returns whether the write succeeded, so the toast can report a
     * failed clear.
     */
    fun clearHistory() = status(t(if (prefs.edit().putString("recent", "[]").commit()) R.string.history_cleared else R.string.history_clear_failed))

    companion object {
        const val INITIAL_PAGE = PagedCatalog.PAGE

        /** The encrypted preferences file that the app, the refresh worker and the catalogue share. */
        fun securePreferences(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
            context, "ch_secure",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

        // A static forwarder: the shared licence button listener reaches confirmClick through it
        // with the same flags and views.
        fun handleConfirmClick(
            changing: Ref.BooleanRef, key: EditText, activity: MainActivity, screen: LinearLayout, busy: Ref.BooleanRef,
            activate: Button, change: Button, qr: Button, refresh: Button, clicked: View,
        ) = activity.confirmClick(changing, key, screen, busy, activate, change, qr, refresh, clicked)

        fun handleSourceSave(activity: MainActivity, source: PlaylistSource?, form: LinearLayout, name: EditText, type: Button, value: EditText) =
            activity.sourceSave(source, form, name, type, value)

        // Forwards the change-PIN fields to changePin in order: old PIN, new PIN, its repeat and
        // an unread fourth field.
        fun handleEditFields(activity: MainActivity, old: EditText, password: EditText, password1: EditText, password2: EditText) =
            activity.changePin(old, password, password1, password2)

        fun handlePictureMode(mode: PictureMode, activity: MainActivity, player: PicturePlayerView, message: String, dialog: AlertDialog) =
            activity.pictureMode(mode, player, message, dialog)
    }
}
