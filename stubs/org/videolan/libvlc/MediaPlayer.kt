/*
 * Stands in for libvlc's MediaPlayer, a native renderer that cannot run on this JVM (see LibVLC).
 * It decodes nothing but keeps the state a renderer reports: the media, playing or paused, the
 * time (running on the main looper's clock at the set rate while playing), the length (-1 until a
 * test sets it, as for a live stream), the selected tracks, and it posts Playing, Paused, Stopped,
 * EndReached and ESAdded events to the main looper as the native player would.
 */
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.TextureView
import org.videolan.R
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

@Suppress("UNUSED_PARAMETER")
class MediaPlayer(libVLC: LibVLC) {
    class Event(val type: Int, val buffering: Float = 0f) {
        companion object {
            const val Buffering = 0x103
            const val Playing = 0x104
            const val Paused = 0x105
            const val Stopped = 0x106
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val ESAdded = 0x114
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    class TrackDescription(val id: Int, val name: String)

    enum class ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3 }

    private val main = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var layout: VLCVideoLayout? = null
    // The time at the last play, pause, seek or rate change, and the clock at that moment.
    private var base = 0L
    private var since = 0L
    // The selected track id per IMedia.Track.Type; -1 is none.
    private val selected = mutableMapOf<Int, Int>()
    private val end = Runnable {
        mark()
        isPlaying = false
        emit(Event.EndReached)
    }

    var media: Media? = null
    var videoScale = ScaleType.SURFACE_BEST_FIT
    var isPlaying = false
        private set
    var volume = 100
        private set
    var length = -1L
        set(value) {
            field = value
            schedule()
        }
    var rate = 1f
        set(value) {
            mark()
            field = value
            schedule()
        }
    val isSeekable get() = length > 0
    val time: Long
        get() {
            if (!isPlaying) return base
            val running = base + ((SystemClock.uptimeMillis() - since) * rate).toLong()
            return if (length > 0) minOf(running, length) else running
        }

    val spuTracks get() = tracks(IMedia.Track.Type.Text)
    val audioTracks get() = tracks(IMedia.Track.Type.Audio)
    val videoTracks get() = tracks(IMedia.Track.Type.Video)
    val spuTrack get() = selected[IMedia.Track.Type.Text] ?: -1
    val audioTrack get() = selected[IMedia.Track.Type.Audio] ?: -1
    val videoTrack get() = selected[IMedia.Track.Type.Video] ?: -1

    fun setSpuTrack(id: Int) = select(IMedia.Track.Type.Text, id)
    fun setAudioTrack(id: Int) = select(IMedia.Track.Type.Audio, id)
    fun setVideoTrack(id: Int) = select(IMedia.Track.Type.Video, id)

    // Type 0 is a subtitle file, the only kind the callers add: it becomes a new Text track.
    fun addSlave(type: Int, path: String, select: Boolean): Boolean {
        val target = media ?: return false
        val id = (target.tracks.maxOfOrNull { it.id } ?: -1) + 1
        target.tracks += IMedia.Track(IMedia.Track.Type.Text, id, null)
        if (select) selected[IMedia.Track.Type.Text] = id
        emit(Event.ESAdded)
        return true
    }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun setTime(time: Long) {
        base = time
        since = SystemClock.uptimeMillis()
        schedule()
    }

    fun play() {
        if (isPlaying) return
        since = SystemClock.uptimeMillis()
        isPlaying = true
        schedule()
        emit(Event.Playing)
    }

    fun pause() {
        if (!isPlaying) return
        mark()
        isPlaying = false
        schedule()
        emit(Event.Paused)
    }

    fun stop() {
        base = 0
        isPlaying = false
        schedule()
        emit(Event.Stopped)
    }

    fun setVolume(volume: Int): Int {
        this.volume = volume
        return 0
    }

    fun setAudioOutput(aout: String) = true

    fun setAudioDigitalOutputEnabled(enabled: Boolean) = true

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) {
        this.layout = layout
        layout.addView(
            if (textureView) TextureView(layout.context).apply { id = R.id.texture_video }
            else SurfaceView(layout.context).apply { id = R.id.surface_video }
        )
    }

    fun detachViews() {
        layout?.removeAllViews()
        layout = null
    }

    fun release() {
        main.removeCallbacksAndMessages(null)
        listener = null
        media = null
        isPlaying = false
    }

    private fun mark() {
        base = time
        since = SystemClock.uptimeMillis()
    }

    // EndReached is due when the time reaches a known length.
    private fun schedule() {
        main.removeCallbacks(end)
        if (isPlaying && length > 0) main.postDelayed(end, ((length - time) / rate).toLong())
    }

    private fun emit(type: Int) {
        main.post { listener?.onEvent(Event(type)) }
    }

    private fun tracks(type: Int) = media?.tracks?.filter { it.type == type }
        ?.map { TrackDescription(it.id, it.language.orEmpty()) }?.toTypedArray()

    private fun select(type: Int, id: Int): Boolean {
        val known = id == -1 || media?.tracks?.any { it.type == type && it.id == id } == true
        if (known) selected[type] = id
        return known
    }
}
