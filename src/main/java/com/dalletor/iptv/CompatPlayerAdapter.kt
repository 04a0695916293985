package com.dalletor.iptv

import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * A media3 Player over the LibVLC player, so PlayerControlsView can drive it like ExoPlayer. The
 * state is read from [snapshot] on the main thread, and each request goes to its own callback;
 * [refresh] tells listeners that the snapshot changed.
 */
@OptIn(UnstableApi::class)
class CompatPlayerAdapter(
    private val snapshot: () -> Snapshot,
    private val setPlay: (Boolean) -> Unit,
    private val seek: (Long) -> Unit,
    private val speed: (Float) -> Unit
) : SimpleBasePlayer(Looper.getMainLooper()) {
    /** [state] is a Player.STATE_* value; times are milliseconds, and a duration of 0 is unknown. */
    data class Snapshot(
        val state: Int,
        val playWhenReady: Boolean,
        val position: Long,
        val duration: Long,
        val seekable: Boolean,
        val speed: Float
    )

    fun refresh() = invalidateState()

    override fun getState(): State {
        val now = snapshot()
        val item = MediaItemData.Builder("compat")
            .setDurationUs(if (now.duration > 0) now.duration * 1_000 else C.TIME_UNSET)
            .setIsSeekable(now.seekable)
            .build()
        // Seeking is offered only while LibVLC reports the stream as seekable.
        val commands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_PLAY_PAUSE, Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE,
                Player.COMMAND_SET_SPEED_AND_PITCH, Player.COMMAND_RELEASE
            )
            .addIf(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, now.seekable)
            .build()
        val position = now.position.coerceAtLeast(0L)
        return State.Builder()
            .setAvailableCommands(commands)
            .setPlaylist(listOf(item))
            .setCurrentMediaItemIndex(0)
            .setPlaybackState(now.state)
            .setPlayWhenReady(now.playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setIsLoading(now.state == Player.STATE_BUFFERING)
            .setContentPositionMs(position)
            .setContentBufferedPositionMs { position }
            .setPlaybackParameters(PlaybackParameters(now.speed.takeIf { it > 0f } ?: 1f))
            .build()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        setPlay(playWhenReady)
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        // An unset position means the item's start.
        seek(if (positionMs == C.TIME_UNSET) 0L else positionMs)
        return Futures.immediateVoidFuture()
    }

    override fun handleSetPlaybackParameters(playbackParameters: PlaybackParameters): ListenableFuture<*> {
        speed(playbackParameters.speed)
        return Futures.immediateVoidFuture()
    }

    // The activity releases LibVLC itself; the adapter only lets go of its listeners.
    override fun handleRelease(): ListenableFuture<*> = Futures.immediateVoidFuture()
}
