/*
 * Builds a scrollable track-choice dialog for one media3 track type and turns each tap into new
 * player track-selection parameters plus a saved mode in the given preferences. show reads the
 * saved mode to decide which rows get a check mark, then adds the fixed rows, one row per listed
 * track of that type and finally the caller's extra rows, all through the local row helper. A
 * player listener compares a fingerprint of the track list with the one taken at build time and,
 * when they differ, reopens the dialog with the same arguments. That listener and a lifecycle
 * observer that dismisses the dialog on stop are both removed when the dialog is dismissed.
 */
package com.dalletor.iptv

import android.app.Activity
import android.app.Dialog
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import java.util.Locale
import kotlin.math.min

/**
 * Dialog for picking audio, subtitle or video tracks.
 *
 * Every track type has an AUTO row above the tracks; subtitles also have an
 * OFF row. The dialog rebuilds itself when the available tracks change.
 */
object TrackPicker {
    /**
     * Returns the dialog already shown. The type is a C.TRACK_TYPE_* constant, and any value other
     * than text or audio is handled as video.
     */
    fun show(
        activity: Activity,
        player: Player,
        type: Int,
        prefs: SharedPreferences,
        extra: List<Pair<String, () -> Unit>> = emptyList(),
        onChanged: () -> Unit = {},
    ): Dialog {
        val isText = type == C.TRACK_TYPE_TEXT
        val isAudio = type == C.TRACK_TYPE_AUDIO
        val title = activity.getString(
            when {
                isText -> R.string.subtitles_title
                isAudio -> R.string.audio_title
                else -> R.string.video_quality
            }
        )
        val language = AppLanguage.selected(activity)
        // The language is named in its own language, so the tag "de" gives "Deutsch".
        val languageLabel = Locale.forLanguageTag(language).getDisplayName(Locale.forLanguageTag(language))
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 16)
        }
        val scroll = ScrollView(activity).apply { addView(box) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(scroll)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Mode values written here are "AUTO", "OFF" and "MANUAL". When subtitle_mode was never
        // stored, the older subtitles_off flag decides between OFF and AUTO.
        val mode = when {
            isText -> prefs.getString("subtitle_mode", if (prefs.getBoolean("subtitles_off", false)) "OFF" else "AUTO")
            else -> prefs.getString(if (isAudio) "audio_mode" else "video_mode", "AUTO")
        }
        // Because each selected and enabled row overwrites this, it ends up holding the last such
        // row added, and that row receives initial focus.
        var firstSelected: View? = null
        // A tap dismisses the dialog first, then runs the row's action, then calls onChanged, so
        // onChanged always sees the parameters the action just set.
        fun row(text: String, selected: Boolean, enabled: Boolean = true, action: () -> Unit) {
            val button = TvUi.button(activity, if (selected) "✓ $text" else text) {
                dialog.dismiss()
                action()
                onChanged()
                if (isAudio) Toast.makeText(activity, R.string.audio_preference_saved, Toast.LENGTH_SHORT).show()
            }.apply {
                isSelected = selected
                isEnabled = enabled
                backgroundTintList = null
                // Audio labels join up to six parts, so audio rows get two lines and a taller
                // height (66 instead of 50).
                maxLines = if (isAudio) 2 else 1
                ellipsize = TextUtils.TruncateAt.END
                if (!enabled) setTextColor(TvUi.MUTED)
            }
            box.addView(button, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                TvUi.dp(activity, if (isAudio) 66 else 50),
            ).apply { bottomMargin = TvUi.dp(activity, 7) })
            if (selected && enabled) firstSelected = button
        }
        // Fingerprint of the current tracks of this type, used to notice changes in the track list.
        fun signature(): String = player.currentTracks.groups.filter { it.type == type }.joinToString("|") { group ->
            (0 until group.length).joinToString(",") { index ->
                val format = group.getTrackFormat(index)
                "${format.id.orEmpty()}:${format.language}:${format.label}:${format.channelCount}:" +
                    "${format.sampleMimeType}:${group.isTrackSupported(index)}"
            }
        }
        val autoText = if (isText || isAudio) activity.getString(R.string.track_auto_language, languageLabel) else activity.getString(R.string.track_auto)
        // Clears any pinned track of this type and re-enables the type. For text and audio it also
        // prefers the app language, and for text it allows tracks with no language tag to be
        // chosen.
        row(autoText, mode == "AUTO") {
            var params = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(type)
                .setTrackTypeDisabled(type, false)
            if (isText) {
                params = params.setPreferredTextLanguage(language).setSelectUndeterminedTextLanguage(true)
            }
            if (isAudio) {
                params = params.setPreferredAudioLanguage(language)
            }
            player.trackSelectionParameters = params.build()
            prefs.edit().putString(if (isText) "subtitle_mode" else if (isAudio) "audio_mode" else "video_mode", "AUTO").apply()
            // Resets the older flag as well, so the fallback in the mode lookup cannot bring OFF
            // back.
            if (isText) prefs.edit().putBoolean("subtitles_off", false).apply()
        }
        if (isText) {
            // Disables the whole text track type rather than pinning a track.
            row(activity.getString(androidx.media3.ui.R.string.exo_track_selection_none), mode == "OFF") {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(type)
                    .setTrackTypeDisabled(type, true)
                    .build()
                prefs.edit().putString("subtitle_mode", "OFF").putBoolean("subtitles_off", true).apply()
                Toast.makeText(activity, R.string.track_off_note, Toast.LENGTH_LONG).show()
            }
        }
        if (isText) box.addView(TvUi.text(activity, activity.getString(R.string.track_off_note), 14f).apply {
            setPadding(8, 5, 8, 16)
            setTextColor(TvUi.MUTED)
        })
        var available = 0
        var supported = 0
        player.currentTracks.groups.filter { it.type == type }.forEach { group ->
            for (index in 0 until group.length) {
                // Unsupported tracks are skipped except for audio, where they are listed as
                // disabled rows. For a group of three audio tracks with one unsupported, available
                // ends at 3 and supported at 2. The same group as video gives 2 and 2.
                if (!group.isTrackSupported(index) && !isAudio) continue
                available += 1
                if (group.isTrackSupported(index)) supported += 1
                val format = group.getTrackFormat(index)
                val rawLanguage = format.language.orEmpty()
                // A blank code or "und" (undetermined) yields an empty name. Otherwise the name is
                // rendered in the app language.
                val itemLanguage = rawLanguage.takeIf { it.isNotBlank() && it != "und" }?.let {
                    Locale.forLanguageTag(it).getDisplayLanguage(Locale.forLanguageTag(language))
                }.orEmpty()
                val label = if (isAudio) {
                    // Parts are deduplicated ignoring case, so a label "english" after the
                    // language "English" is dropped. The leading number is the running count of
                    // listed tracks.
                    val seen = HashSet<String>()
                    listOf(
                        activity.getString(R.string.audio_track_number, available),
                        itemLanguage.ifBlank { activity.getString(R.string.audio_language_unknown) },
                        format.label.orEmpty(),
                        if (format.channelCount > 0) activity.getString(R.string.track_channels, format.channelCount) else "",
                        if (group.isTrackSelected(index)) activity.getString(R.string.audio_playing) else "",
                        if (!group.isTrackSupported(index)) activity.getString(R.string.audio_unsupported) else "",
                    )
                        .filter { it.isNotBlank() && seen.add(it.lowercase(Locale.ROOT)) }
                        .joinToString(" · ")
                } else if (type == C.TRACK_TYPE_VIDEO) {
                    // Height 1080 and bitrate 4_500_000 give "1080p · 4.5 Mbit/s". A height or
                    // bitrate that is not positive is left out.
                    listOf(
                        format.height.takeIf { it > 0 }?.let { "${it}p" }.orEmpty(),
                        format.bitrate.takeIf { it > 0 }?.let { String.format(Locale.ROOT, "%.1f Mbit/s", it / 1_000_000f) }.orEmpty(),
                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                } else {
                    listOf(format.label.orEmpty(), itemLanguage).filter { it.isNotBlank() }.distinct().joinToString(" · ")
                }
                // An audio row is checked whenever its track is playing. Other types are checked
                // only in MANUAL mode, so in AUTO mode only the AUTO row is checked.
                val selected = if (isAudio) group.isTrackSelected(index) else mode == "MANUAL" && group.isTrackSelected(index)
                // The row is enabled only when the track is supported. An empty label falls back
                // to a numbered name.
                row(label.ifBlank { activity.getString(R.string.track_number, available) }, selected, group.isTrackSupported(index)) {
                    // Clearing first keeps at most one override for this type, the one for the
                    // tapped track.
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(type)
                        .setTrackTypeDisabled(type, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                        .build()
                    // This apply is Kotlin's scope function on the editor. The trailing apply() is
                    // what commits. The raw code is saved as is, including an empty string or
                    // "und".
                    prefs.edit().putString(
                        if (isText) "subtitle_mode" else if (isAudio) "audio_mode" else "video_mode",
                        "MANUAL",
                    ).apply {
                        if (isText) {
                            putBoolean("subtitles_off", false)
                            putString("text_language", rawLanguage)
                        }
                        if (isAudio) putString("audio_language", rawLanguage)
                    }.apply()
                }
            }
        }
        // Shows available and supported counts, a note chosen by how many tracks were listed, and
        // records both counts.
        if (isAudio) {
            box.addView(TvUi.text(activity, activity.getString(R.string.audio_track_summary, available, supported), 13f).apply {
                setPadding(8, 12, 8, 8)
                setTextColor(TvUi.MUTED)
            })
            box.addView(TvUi.text(
                activity,
                activity.getString(when {
                    available == 1 -> R.string.audio_single_track
                    available == 0 -> R.string.audio_no_tracks
                    else -> R.string.audio_source_languages
                }),
                13f,
            ).apply {
                setPadding(8, 8, 8, 14)
                setTextColor(TvUi.MUTED)
            })
            Diagnostics.record(activity, "audio_tracks_available", mapOf("tracks" to available, "supported" to supported))
        }
        if (isText && available == 0) box.addView(TvUi.text(activity, activity.getString(R.string.track_not_available), 14f).apply {
            setPadding(8, 10, 8, 18)
            setTextColor(TvUi.MUTED)
        })
        // Extra rows come last and are never checked, but a tap on them still dismisses the dialog
        // and calls onChanged.
        extra.forEach { (label, action) -> row(label, false, true, action) }
        // Captured after the rows are built, so any later difference means the rows are out of
        // date.
        val initialSignature = signature()
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                // The fingerprint covers ids, languages, labels, channels, MIME types and support,
                // but not which track is selected. A change of selection alone does not rebuild
                // the dialog.
                if (!dialog.isShowing || signature() == initialSignature) return
                // The reopen is deferred to a later message and re-checks isShowing, because the
                // dialog may have been dismissed in between. The new dialog registers its own
                // listener, while dismissing this one removes the old listener.
                dialog.window?.decorView?.post {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                        show(activity, player, type, prefs, extra, onChanged)
                    }
                }
            }
        }
        player.addListener(listener)
        // Activities that are not a LifecycleOwner get no dismissal on stop.
        val owner = activity as? LifecycleOwner
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) = dialog.dismiss()
        }
        owner?.lifecycle?.addObserver(lifecycleObserver)
        // This runs on every dismissal, whether from a row tap, cancel, stop or rebuild, so
        // nothing stays registered on the player or the lifecycle.
        dialog.setOnDismissListener {
            player.removeListener(listener)
            owner?.lifecycle?.removeObserver(lifecycleObserver)
        }
        dialog.show()
        // The size is set after show. The width is the smaller of TvUi.dp(activity, 680) and 88%
        // of the screen width, so on a 1280-pixel-wide screen the limit is 1126 pixels. The height
        // is always 82% of the screen height.
        dialog.window?.setLayout(
            min(TvUi.dp(activity, 680), (activity.resources.displayMetrics.widthPixels * 0.88f).toInt()),
            (activity.resources.displayMetrics.heightPixels * 0.82f).toInt(),
        )
        (firstSelected ?: box.getChildAt(0))?.requestFocus()
        // Callers may dismiss the returned dialog, and doing so unregisters its listener and
        // observer.
        return dialog
    }
}
