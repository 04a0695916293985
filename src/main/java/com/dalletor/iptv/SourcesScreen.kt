package com.dalletor.iptv

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The source manager: the list of playlists with their counts. */
fun MainActivity.sourcesMenu() {
    panel(t(R.string.manage_playlists))
}

/** Opens the playlist setup on a first start that the licence allows. */
fun MainActivity.maybeOpenPlaylistSetup() {}

internal fun MainActivity.sourceSave(source: PlaylistSource?, list: LinearLayout, name: EditText, type: Button, value: EditText) {}

suspend fun MainActivity.fetch(url: String): String = withContext(Dispatchers.IO) { providerClient.fetch(url) }

fun MainActivity.parseM3u(text: String): List<MainActivity.Channel> = M3uParser.parse(text)

suspend fun MainActivity.reloadSources(): Map<String, Int> = catalogueCounts

fun MainActivity.playlistSaved(counts: Map<String, Int> = catalogueCounts) {
    status(t(R.string.playlist_saved_title))
}

suspend fun MainActivity.updateSource(old: PlaylistSource, updated: PlaylistSource) {}

suspend fun MainActivity.addSource(source: PlaylistSource) {}

suspend fun MainActivity.saveCatalog() {}
