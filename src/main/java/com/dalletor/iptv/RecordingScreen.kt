package com.dalletor.iptv

/** The recordings screen: storage choice and the list of recordings. */
fun MainActivity.recordingsMenu() {
    panel(t(R.string.recordings_storage))
}

/** Offers to record the playing live channel. */
fun MainActivity.recordOptions(channel: MainActivity.Channel) {}

/** Downloads a film or episode through RecordingService. */
fun MainActivity.downloadMedia(channel: MainActivity.Channel) {}
