/*
 * Parses the EPG at the form's URL off the main thread, replaces this source's guide entries,
 * saves the trimmed URL and refreshes the live channel list.
 */
package com.dalletor.iptv

import android.widget.EditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.epgFormSync(source: PlaylistSource, url: EditText) {
    val parsed = withContext(Dispatchers.IO) { parseEpg(url) }
    // An empty parse aborts before the old entries are removed.
    if (parsed.isEmpty()) throw ProviderFailure(R.string.epg_invalid)
    // Replace this source's previous guide entries, which are keyed "<sourceId>:<channel>"
    xmlGuide.keys.removeAll { it.startsWith(source.id + ":") }
    parsed.forEach { (key, value) -> xmlGuide["${source.id}:$key"] = value }
    prefs.edit().putString("epg_${source.id}", url.text.toString().trim()).apply()
    showChannels("live")
    status(t(R.string.guide_loaded))
}
