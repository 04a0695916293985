/*
 * Keeps all playlist sources as one JSON array string in SharedPreferences under a single key.
 * read rebuilds the sources from that string and save overwrites it whole, so every save must be
 * given the complete list rather than only the changed entries.
 */
package com.dalletor.iptv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class PlaylistStore(private val prefs: SharedPreferences) {
    /**
     * Any parse failure, such as an entry missing id, name, type or url, discards the whole list
     * and returns an empty mutable list instead of throwing.
     */
    fun read(): MutableList<PlaylistSource> = runCatching {
        val array = JSONArray(prefs.getString("playlists", "[]"))
        buildList(array.length()) {
            for (i in 0 until array.length()) {
                val entry = array.getJSONObject(i)
                // Arguments are positional and must follow the PlaylistSource constructor order; a
                // missing user or password becomes an empty string.
                add(PlaylistSource(
                    entry.getString("id"), entry.getString("name"), entry.getString("type"), entry.getString("url"),
                    entry.optString("user"), entry.optString("password"), entry.optBoolean("enabled", true), entry.optBoolean("vod", false),
                    entry.optBoolean("series", false), entry.optString("providerZone", "UTC"), entry.optBoolean("downloadsAllowed", false)
                ))
            }
        }.toMutableList()
    }.getOrDefault(mutableListOf())

    fun save(sources: List<PlaylistSource>): Boolean {
        val array = JSONArray()
        sources.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("type", it.type).put("url", it.url)
            .put("user", it.user).put("password", it.password).put("enabled", it.enabled).put("vod", it.vod)
            .put("series", it.series).put("providerZone", it.providerZone).put("downloadsAllowed", it.downloadsAllowed)) }
        // Written synchronously so the result reflects whether the data was persisted.
        return prefs.edit().putString("playlists", array.toString()).commit()
    }
}
