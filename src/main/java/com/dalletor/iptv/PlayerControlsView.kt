/*
 * Builds a TV playback overlay with a header, a footer holding the time bar, transport buttons,
 * action row and health line, plus a floating seek preview. A main-thread ticker keeps calling
 * update() to copy the player's state into these views. After six seconds without input while
 * playing, scheduleHide() and hideTask hide the overlay. Dragging the time bar pauses playback,
 * shows the preview and loads frames one at a time in the work scope; releasing it seeks and
 * resumes. The player is read through a lambda on every use, so it may be null, and stopUpdates()
 * or detaching cancels every pending callback and coroutine.
 */
package com.dalletor.iptv

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Custom player controls: header, seek bar, action row and seek preview. */
@OptIn(UnstableApi::class)
class PlayerControlsView(
    context: Context,
    title: String,
    private val vod: Boolean,
    private val player: () -> Player?,
    private val poster: String,
    private val mediaUrl: String,
    private val back: () -> Unit,
    audio: () -> Unit,
    subtitles: () -> Unit,
    quality: () -> Unit,
    more: () -> Unit,
    previous: (() -> Unit)? = null,
    next: (() -> Unit)? = null,
    private val showing: (Boolean) -> Unit = {},
    private val streamInfo: () -> Unit = {},
    picture: () -> Unit = {},
    private val allowNetworkSeekPreviews: Boolean = false
) : FrameLayout(context) {
    // Runs both the ticker and hideTask; removeCallbacksAndMessages(null) in cleanup clears both
    // at once.
    private val handler = Handler(Looper.getMainLooper())
    // SupervisorJob keeps one failed frame load from cancelling the scope, and Main.immediate lets
    // coroutines write to views directly.
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val nowNext = TvUi.text(context, "", 13f).apply { setTextColor(0xFF9EAFC8.toInt()); maxLines = 2 }
    private val positionText = TvUi.text(context, "0:00", 13f).apply { gravity = Gravity.CENTER }
    private val durationText = TvUi.text(context, "—:—", 13f).apply { gravity = Gravity.CENTER }
    // Public so the host can focus it or send keys to it; each D-pad step moves 10 s.
    val seekBar = DefaultTimeBar(context).apply {
        id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true
        setKeyTimeIncrement(10_000); setPlayedColor(TvUi.CYAN); setScrubberColor(0xFFFFFFFF.toInt()); setBufferedColor(0xFF75879E.toInt()); setUnplayedColor(0xFF31415A.toInt())
    }
    private val playButton = ImageButton(context)
    // The one in-flight preview-frame load; scrub() starts no second one while it is active.
    private var thumbnail: Job? = null
    private val preview = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(5), dp(5), dp(5), dp(7)); background = TvUi.glass(); visibility = GONE }
    private val previewImage = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val previewStatus = TvUi.text(context, "", 11f).apply { gravity = Gravity.CENTER; setTextColor(0xFF9EAFC8.toInt()) }
    private val previewTime = TvUi.text(context, "", 14f, true).apply { gravity = Gravity.CENTER }
    private val health = TvUi.text(context, "", 11f).apply { setTextColor(0xFF9EAFC8.toInt()); maxLines = 2; gravity = Gravity.CENTER_VERTICAL }
    // scrubbing is true from onScrubStart to onScrubStop, wasPlaying keeps playWhenReady for
    // resuming afterwards, and requestedPreview is the newest scrub position, read by the running
    // frame load.
    private var scrubbing = false; private var wasPlaying = false; private var requestedPreview = 0L
    private var pictureButton: Button? = null

    // Reposts itself every 250 ms while visible and every 1 s while hidden; it starts at the end
    // of init and stops only on cleanup.
    private val ticker = object : Runnable {
        override fun run() {
            update()
            handler.postDelayed(this, if (isShowing) 250L else 1_000L)
        }
    }
    // Without window focus, such as under a dialog, it re-arms instead of hiding; it also never
    // hides while scrubbing or paused.
    private val hideTask = Runnable { if (!hasWindowFocus()) scheduleHide() else if (!scrubbing && player()?.isPlaying == true) hideControls() }

    init {
        val header = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(26), dp(16), dp(26), dp(20)); background = ColorDrawable(0xFF000000.toInt()) }
        // Its id is the up-focus target of the action row when there is no seek bar.
        val backExitButton = icon(android.R.drawable.ic_menu_revert, context.getString(R.string.back), back).apply { id = View.generateViewId() }
        header.addView(backExitButton, LinearLayout.LayoutParams(dp(48), dp(48)).apply { rightMargin = dp(16) })
        header.addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(TvUi.text(context, title, 22f, true).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }); addView(nowNext) }, LinearLayout.LayoutParams(0, -2, 1f))
        // Kept in a field so pictureLabel() can rewrite its text later.
        pictureButton = action(context.getString(R.string.picture_format), picture).also { header.addView(it, LinearLayout.LayoutParams(-2, dp(48)).apply { leftMargin = dp(12) }) }
        if (!vod) header.addView(TvUi.text(context, context.getString(R.string.live_tv), 12f, true).apply { setTextColor(TvUi.CYAN); setPadding(dp(14), dp(8), dp(14), dp(8)); background = TvUi.glass() }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(16) })
        previous?.let { header.addView(icon(android.R.drawable.ic_media_previous, context.getString(if (vod) R.string.previous_episode else R.string.player_previous_channel), it), LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(12) }) }
        next?.let { header.addView(icon(android.R.drawable.ic_media_next, context.getString(if (vod) R.string.next_episode else R.string.player_next_channel), it), LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(8) }) }
        addView(header, LayoutParams(-1, dp(112), Gravity.TOP))

        val footer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(30), dp(54), dp(30), dp(18)); background = ColorDrawable(0xFF000000.toInt()) }
        // For live streams the time bar is gone and given zero height, so focus can never reach
        // the seek bar.
        val timebar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; visibility = if (vod) VISIBLE else GONE }
        timebar.addView(positionText, LinearLayout.LayoutParams(dp(70), dp(48)))
        val seekHost = FrameLayout(context).apply { setPadding(dp(8), 0, dp(8), 0); addView(seekBar, LayoutParams(-1, -1)) }
        timebar.addView(seekHost, LinearLayout.LayoutParams(0, dp(48), 1f)); timebar.addView(durationText, LinearLayout.LayoutParams(dp(70), dp(48)))
        footer.addView(timebar, LinearLayout.LayoutParams(-1, dp(if (vod) 52 else 0)))
        // Marks the focused seek bar and shows its scrubber so D-pad seeking is visible.
        seekBar.setOnFocusChangeListener { _, focused -> seekHost.background = if (focused) TvUi.glass(0, true) else null; if (focused) seekBar.showScrubber() }

        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Toggles on playWhenReady rather than isPlaying, so a buffering stream still counts as
        // playing; update() refreshes the icon at once instead of on the next tick.
        configureIcon(playButton, android.R.drawable.ic_media_pause, context.getString(androidx.media3.ui.R.string.exo_controls_pause_description)) { val p = player(); if (p?.playWhenReady == true) p.pause() else p?.play(); update() }
        row.addView(playButton, LinearLayout.LayoutParams(dp(56), dp(56)).apply { rightMargin = dp(12) })
        if (vod) {
            row.addView(action("−10 s") { seekBy(-10_000) }, LinearLayout.LayoutParams(dp(76), dp(48)).apply { rightMargin = dp(8) })
            row.addView(action("+30 s") { seekBy(30_000) }, LinearLayout.LayoutParams(dp(76), dp(48)).apply { rightMargin = dp(8) })
        }
        // Takes the spare width so the four actions sit at the right edge.
        row.addView(Space(context), LinearLayout.LayoutParams(0, 1, 1f))
        listOf(context.getString(R.string.audio_title) to audio, context.getString(R.string.subtitles_title) to subtitles, context.getString(R.string.video_quality) to quality, context.getString(R.string.player_more) to more).forEach { (text, onClick) -> row.addView(action(text, onClick), LinearLayout.LayoutParams(-2, dp(48)).apply { leftMargin = dp(10) }) }
        footer.addView(row, LinearLayout.LayoutParams(-1, dp(64)))
        health.isFocusable = true; health.isClickable = true; health.background = TvUi.selector()
        health.contentDescription = context.getString(R.string.stream_info); health.setOnClickListener { streamInfo() }; health.setPadding(dp(8), 0, dp(8), 0)
        footer.addView(health, LinearLayout.LayoutParams(-1, dp(34)))
        addView(footer, LayoutParams(-1, -2, Gravity.BOTTOM))

        preview.addView(previewImage, LinearLayout.LayoutParams(dp(256), dp(144)))
        preview.addView(previewTime, LinearLayout.LayoutParams(-1, dp(26)))
        preview.addView(previewStatus, LinearLayout.LayoutParams(-1, dp(22)))
        // Anchored at the bottom centre above the footer; scrub() moves it sideways with
        // translationX.
        addView(preview, LayoutParams(dp(266), dp(208), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(202) })

        playButton.id = View.generateViewId()
        seekBar.nextFocusDownId = playButton.id
        // Up from any row button goes to the seek bar for VOD and to the back button otherwise;
        // down on any button except the Space opens stream info and consumes the key.
        for (index in 0 until row.childCount) {
            val child = row.getChildAt(index)
            child.nextFocusUpId = if (vod) seekBar.id else backExitButton.id
            if (child !is Space) child.setOnKeyListener { _, code, event -> if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN) { streamInfo(); true } else false }
        }

        seekBar.addListener(object : TimeBar.OnScrubListener {
            // Playback pauses while dragging, and the poster shows as the preview until a real
            // frame arrives.
            override fun onScrubStart(timeBar: TimeBar, position: Long) { scrubbing = true; wasPlaying = player()?.playWhenReady == true; player()?.pause(); showControls(); preview.visibility = VISIBLE; ArtworkLoader.load(previewImage, poster, work, 320, 180); scrub(position) }
            override fun onScrubMove(timeBar: TimeBar, position: Long) = scrub(position)
            // Cancels any pending frame, seeks only when the scrub was not cancelled, resumes only
            // if it was playing before, then restarts the hide timer.
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                thumbnail?.cancel(); preview.visibility = GONE; scrubbing = false
                if (!canceled) player()?.seekTo(position); if (wasPlaying) player()?.play(); scheduleHide(); update()
            }
        })
        handler.post(ticker)
    }
    private fun dp(value: Int) = TvUi.dp(context, value)
    val isScrubbing get() = scrubbing
    val isShowing get() = visibility == VISIBLE

    // Every click first resets the hide timer; elevation is reset on each focus change.
    private fun configureIcon(button: ImageButton, resource: Int, label: String, run: () -> Unit) {
        button.setImageResource(resource); button.imageTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt()); button.background = TvUi.selector(); button.backgroundTintList = null
        button.setPadding(dp(12), dp(12), dp(12), dp(12)); button.contentDescription = label; button.isFocusable = true; button.isFocusableInTouchMode = true
        button.setOnClickListener { poke(); run() }; button.setOnFocusChangeListener { view, _ -> view.elevation = 0f }
    }
    private fun icon(resource: Int, label: String, run: () -> Unit) = ImageButton(context).also { configureIcon(it, resource, label, run) }
    private fun action(text: String, run: () -> Unit) = TvUi.button(context, text) { poke(); run() }.apply { backgroundTintList = null; setPadding(dp(16), dp(6), dp(16), dp(6)); textSize = 13f }
    fun subtitle(text: String) { nowNext.text = text }
    fun pictureLabel(label: String) { pictureButton?.text = context.getString(R.string.picture_format) + ": " + label }
    // Keeps only the first line and adds a down-arrow hint, matching the D-pad-down key listener
    // on the row.
    fun health(text: String) { health.text = text.substringBefore('\n') + "  ·  ↓ " + context.getString(R.string.stream_info) }
    // Milliseconds become H:MM:SS from one hour up, otherwise M:SS; 3_725_000 gives "1:02:05",
    // 65_000 gives "1:05", and negatives give "0:00".
    private fun stamp(value: Long): String { val s = value.coerceAtLeast(0) / 1_000; return if (s >= 3_600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3_600, (s / 60) % 60, s % 60) else String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60) }
    // A negative (unknown) duration becomes 0, which disables seeking and shows "—:—". While
    // scrubbing, the position is not overwritten, so the thumb stays where the user drags it.
    // lastPlaying catches the moment playback starts, so the hide timer is armed once then, not on
    // every tick.
    private fun update() { val p = player() ?: return; val duration = p.duration.coerceAtLeast(0L); val seekable = vod && p.isCurrentMediaItemSeekable && duration > 0L; seekBar.isEnabled = seekable; if (!scrubbing) { seekBar.setDuration(duration); seekBar.setPosition(p.currentPosition); seekBar.setBufferedPosition(p.bufferedPosition); positionText.text = stamp(p.currentPosition) }; durationText.text = if (duration > 0) stamp(duration) else "—:—"; playButton.setImageResource(if (p.playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play); playButton.contentDescription = context.getString(if (p.playWhenReady) androidx.media3.ui.R.string.exo_controls_pause_description else androidx.media3.ui.R.string.exo_controls_play_description); if (p.isPlaying && !lastPlaying) scheduleHide(); lastPlaying = p.isPlaying }
    // Declared after init, but update() first runs from the posted ticker, after the constructor
    // has finished.
    private var lastPlaying = false
    // Centres the preview over the scrubber, clamped 12 dp inside the view. At density 1, width
    // 1920, bar at x 200 and 1500 wide, half duration gives 950, so translationX is −10, well
    // within ±815.
    private fun scrub(position: Long) {
        val duration = player()?.duration ?: 0L
        if (duration > 0 && width > dp(290)) {
            val bar = IntArray(2).also { seekBar.getLocationInWindow(it) }
            val owner = IntArray(2).also { getLocationInWindow(it) }
            val scrubber = bar[0] - owner[0] + seekBar.width * (position.toDouble() / duration).toFloat()
            val half = (preview.width.takeIf { it > 0 } ?: dp(266)) / 2f
            preview.translationX = (scrubber - width / 2f).coerceIn(-width / 2f + half + dp(12), width / 2f - half - dp(12))
        }
        positionText.text = stamp(position); previewTime.text = stamp(position); requestedPreview = position
        // Later positions only update requestedPreview; the running job picks them up when it
        // ends.
        if (thumbnail?.isActive == true) return
        previewStatus.text = context.getString(R.string.preview_loading)
        thumbnail = work.launch {
            // The delay debounces fast moves, and the position is read after it, so the newest
            // value is used.
            kotlinx.coroutines.delay(120)
            val requested = requestedPreview
            val bitmap = SeekPreviewLoader.frame(context, mediaUrl, requested, allowNetworkSeekPreviews)
            // Drops the result if the job was cancelled or scrubbing ended meanwhile.
            if (!isActive || !isScrubbing) return@launch
            // "Unavailable" appears only when network previews are allowed; otherwise a missing
            // frame leaves the status blank.
            previewStatus.text = if (bitmap == null && allowNetworkSeekPreviews) context.getString(R.string.preview_unavailable) else ""
            bitmap?.let { ArtworkLoader.clear(previewImage); previewImage.setImageBitmap(it); previewTime.text = stamp(requested) }
            // Reloads only when the scrub has moved into another 10 s bucket: 42_000 then 57_000
            // reloads, 48_000 does not. thumbnail is cleared first, because this job is still
            // active and would make scrub() return early.
            if (requestedPreview / 10_000 != requested / 10_000) { thumbnail = null; scrub(requestedPreview) }
        }
    }
    // A null player returns false silently; live or unseekable media shows a toast and returns
    // false.
    fun seekBy(delta: Long): Boolean {
        val p = player() ?: return false
        if (!vod || !p.isCurrentMediaItemSeekable) { Toast.makeText(context, R.string.player_seek_unavailable, Toast.LENGTH_SHORT).show(); return false }
        // The target is clamped to the range 0 through duration, or only at 0 while the duration
        // is unknown. For example, position 5_000 with delta −10_000 seeks to 0.
        p.seekTo((p.currentPosition + delta).coerceIn(0, p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE))
        showControls(); update(); return true
    }
    // DefaultTimeBar then applies its 10 s key step, and its scrub listener does the seek.
    fun keyboardSeek(event: KeyEvent): Boolean {
        showControls(); seekBar.requestFocus(); return seekBar.dispatchKeyEvent(event)
    }
    // Disabling a DefaultTimeBar mid-scrub ends the scrub as cancelled, so onScrubStop restores
    // playback without seeking; re-enabling allows input again.
    fun cancelScrub() { if (scrubbing) { seekBar.isEnabled = false; seekBar.isEnabled = true } }
    // Removing first keeps at most one hide pending; while hidden, nothing is scheduled.
    private fun scheduleHide() { handler.removeCallbacks(hideTask); if (isShowing) handler.postDelayed(hideTask, 6_000) }
    private fun poke() = scheduleHide()
    fun showControls(focus: Boolean = false) {
        // showing(true) fires only when the overlay goes from hidden to visible; if focus fails,
        // for example before layout, it retries on the next frame.
        val wasHidden = visibility != VISIBLE; visibility = VISIBLE; if (wasHidden) { showing(true) }; if (focus && !playButton.requestFocus()) post { if (isShowing) playButton.requestFocus() }; scheduleHide()
    }
    // Refused while scrubbing, so the preview and time bar stay up under the user's drag.
    fun hideControls() {
        if (scrubbing) return
        visibility = GONE; preview.visibility = GONE; showing(false)
    }
    // Same cleanup as detaching: pending ticks and hides are dropped and the frame scope is
    // cancelled.
    fun stopUpdates() { handler.removeCallbacksAndMessages(null); thumbnail?.cancel(); work.cancel() }
    // Any key press resets the auto-hide timer before the key is dispatched as usual.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean { if (event.action == KeyEvent.ACTION_DOWN) poke(); return super.dispatchKeyEvent(event) }
    override fun onDetachedFromWindow() { handler.removeCallbacksAndMessages(null); thumbnail?.cancel(); work.cancel(); super.onDetachedFromWindow() }
}
