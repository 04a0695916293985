package com.dalletor.iptv

import androidx.appcompat.app.AlertDialog

/** Opens the player for [channel] behind the licence gate. */
fun MainActivity.play(channel: MainActivity.Channel, start: Long = 0) {
    if (!playbackAllowed(channel)) { licenseForm(); return }
}

fun MainActivity.stopPlayback() {
    playbackJobs.forEach { it.cancel() }; playbackJobs = emptyList()
    engine?.release(); engine = null
    playerView = null
    currentChannel = null
}

fun MainActivity.playProgramme(channel: MainActivity.Channel, programme: GuideProgramme) = play(channel)

internal fun MainActivity.pictureMode(mode: PictureMode, player: PicturePlayerView, message: String, dialog: AlertDialog) {}
