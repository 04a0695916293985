package com.dalletor.iptv

/** The settings screen: playback, general and support sections. */
fun MainActivity.settingsMenu() {
    panel(t(R.string.settings))
}
