/*
 * Checks and rebuilds a JSON backup of playlists, favorites, recent items, guide URLs and grouped
 * settings. parse first checks the byte size against BackupCrypto.MAX_PAYLOAD and the nesting
 * depth, then parses the text and walks each section, throwing on any unexpected key, type or
 * value. Playlist ids are collected before favorites, recent items and guides are checked, because
 * those sections may refer to playlists only by those ids. The groups table supplies both the
 * defaults and the validity rules for settings, and Snapshot.bytes writes the same layout back
 * out.
 */
package com.dalletor.iptv

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object BackupDocument {
    /**
     * default is used when a setting is absent, and it must still pass valid, because parse checks
     * defaults and supplied values the same way.
     */
    data class Rule(val default: Any, val valid: (Any) -> Boolean)
    data class Snapshot(val playlists: JSONArray, val favorites: JSONArray, val recent: JSONArray,
                        val guides: JSONObject, val settings: Map<String, Map<String, Any>>) {
        fun bytes(): ByteArray {
            val settingsObject = JSONObject()
            settings.forEach { (group, values) -> settingsObject.put(group, JSONObject(values)) }
            val text = JSONObject().put("schema", 1).put("app", "com.dalletor.iptv")
                .put("playlists", playlists).put("favorites", favorites).put("recent", recent)
                .put("guides", guides).put("settings", settingsObject).toString()
            // Same size ceiling that parse() enforces, so an exported file stays
            // importable.
            return text.toByteArray(Charsets.UTF_8).also { require(it.size <= BackupCrypto.MAX_PAYLOAD) }
        }
    }
    private fun bool(value: Boolean) = Rule(value) { it is Boolean }
    /**
     * The first argument is only the default; the accepted set is values, so each table entry
     * repeats its default, as in choice("FIT", "FIT", "ZOOM", ...).
     */
    private fun choice(default: String, vararg values: String) = Rule(default) { it is String && it in values }
    /**
     * Only Int passes, so a Long or Double from JSON fails even when the number is in values, e.g.
     * 60.0 for targetSeconds.
     */
    private fun number(default: Int, vararg values: Int) = Rule(default) { it is Int && it in values }
    // Language tags: at most 32 letters, digits, '-' or '_'.
    private fun language() = Rule("") {
        it is String && it.length <= 32 && it.all { char -> char.isLetterOrDigit() || char == '-' || char == '_' }
    }
    /**
     * linkedMapOf keeps insertion order, so the settings that parse validates and bytes writes
     * follow this table's order.
     */
    val groups: Map<String, Map<String, Rule>> = linkedMapOf(
        "secure" to linkedMapOf("hide_adult" to bool(true), "autoplay_episodes" to bool(true),
            "compat_vod" to bool(true), "compat_software_video" to bool(false),
            "picture_live" to choice("FIT", "FIT", "ZOOM", "STRETCH", "WIDE", "CLASSIC"),
            "picture_vod" to choice("FIT", "FIT", "ZOOM", "STRETCH", "WIDE", "CLASSIC"),
            "subtitle_size" to number(0, 0, 1, 2)),
        "smartbuffer" to linkedMapOf("mode" to choice("AUTO", "AUTO", "FAST", "STABLE"),
            "targetSeconds" to number(60, 0, 2, 5, 10, 15, 20, 30, 60),
            "cacheMiB" to number(256, 0, 128, 256, 512), "reconnect" to bool(true),
            "health" to bool(false), "language" to choice("system", *LanguagePolicy.preferences.toTypedArray())),
        "playback" to linkedMapOf("subtitles_off" to bool(false), "subtitle_mode" to choice("AUTO", "AUTO", "OFF", "NONE", "MANUAL"),
            "audio_mode" to choice("AUTO", "AUTO", "MANUAL"), "audio_language" to language(),
            "text_language" to language(), "video_texture_output" to bool(false)),
        "visual_style" to linkedMapOf("original" to bool(true), "palette" to choice("ORIGINAL", "ORIGINAL", "OCEAN", "AMETHYST")),
        "refresh_policy" to linkedMapOf("days" to number(3, 0, 1, 3, 7)),
    )

    fun parse(bytes: ByteArray): Snapshot {
        // Empty input is rejected here along with input over the payload limit.
        require(bytes.size in 1..BackupCrypto.MAX_PAYLOAD)
        val text = bytes.toString(Charsets.UTF_8)
        // The depth scan runs before JSONTokener, so deeply nested input is refused before the
        // parser descends into it.
        rejectPathologicalDepth(text)
        val tokener = JSONTokener(text)
        val root = JSONObject(tokener)
        // nextClean returns the zero character only at end of input, so any trailing content such
        // as "{...} x" is rejected.
        require(tokener.nextClean() == 0.toChar())
        only(root, setOf("schema", "app", "playlists", "favorites", "recent", "guides", "settings"))
        // A required key that is missing makes get or getString throw, and a schema written as 1.0
        // is a Double and fails the equality.
        require(root["schema"] == 1 && root.getString("app") == "com.dalletor.iptv")

        val playlists = root.getJSONArray("playlists")
        require(playlists.length() <= 1000)
        val ids = linkedSetOf<String>()
        val identities = linkedSetOf<String>()
        for (index in 0 until playlists.length()) {
            val item = playlists.getJSONObject(index)
            only(item, setOf("id", "name", "type", "url", "user", "password",
                "enabled", "vod", "series", "providerZone", "downloadsAllowed"))
            val id = text(item, "id", 80, required = true)
            // An id must use only those characters and must not repeat, because source fields and
            // guide keys are matched against this set.
            require(id.matches(Regex("[A-Za-z0-9_-]+")) && ids.add(id))
            text(item, "name", 512, required = true)
            val type = text(item, "type", 16, required = true)
            require(type in setOf("m3u", "xtream"))
            val endpoint = text(item, "url", 8192, required = true).also(::web)
            val user = text(item, "user", 1024)
            text(item, "password", 1024)
            text(item, "providerZone", 128)
            // Xtream entries need a non-blank user and password; m3u entries may leave both out.
            require(type != "xtream" || (user.isNotBlank() && item.optString("password").isNotBlank()))
            // Two playlists with the same type, URL and user are rejected even when their ids
            // differ.
            require(identities.add("$type\u0001$endpoint\u0001$user"))
            listOf("enabled", "vod", "series", "downloadsAllowed").forEach { flag(item, it) }
        }

        val favorites = root.getJSONArray("favorites")
        val recent = root.getJSONArray("recent")
        // Favorites and recent items are checked by the same code; recent items may also carry
        // position and duration.
        fun channels(array: JSONArray, limit: Int, history: Boolean) {
            require(array.length() <= limit)
            val own = setOf("name", "url", "id", "group", "source", "seriesId", "poster", "streamId",
                "description", "year", "rating", "parentSeriesId", "resumeKey")
            val numeric = if (history) setOf("archiveDays", "position", "duration") else setOf("archiveDays")
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val expectedKeys = own + numeric + setOf("vod", "series", "adult")
                only(item, expectedKeys)
                text(item, "name", 512, true)
                web(text(item, "url", 8192, true))
                (own - setOf("name", "url")).forEach { text(item, it, if (it == "description") 16384 else 8192) }
                // An absent or empty source is allowed; otherwise it must name a playlist id
                // collected above.
                item.optString("source").takeIf(String::isNotEmpty)?.let {
                    require(it in ids)
                }
                listOf("vod", "series", "adult").forEach { flag(item, it) }
                numeric.forEach { key ->
                    if (item.has(key)) {
                        val value = item[key]
                        val maximum = if (key == "archiveDays") 3650L else 31_536_000_000L
                        // A value must be an integer type inside the range, so "5", 1.5 or -1
                        // fail; archiveDays 4000 fails the 3650 limit.
                        require((value is Int || value is Long) && (value as Number).toLong() in 0L..maximum)
                    }
                }
            }
        }
        // Up to 200 favorites and 12 recent items are accepted.
        channels(favorites, 200, false)
        channels(recent, 12, true)
        val guides = root.getJSONObject("guides")
        // Each guide key must be a playlist id, and its value must be a non-blank URL.
        require(keys(guides).all(ids::contains))
        guides.keys().forEach { web(text(guides, it, 8192, true)) }

        val settings = root.getJSONObject("settings")
        only(settings, groups.keys)
        // A missing group is treated as an empty object, and a missing key takes its rule default,
        // e.g. refresh_policy absent gives days 3.
        val validated = groups.mapValues { (group, rules) ->
            val section = if (settings.has(group)) settings.getJSONObject(group) else JSONObject()
            only(section, rules.keys)
            rules.mapValues { (key, rule) ->
                val value = if (section.has(key)) section[key] else rule.default
                require(rule.valid(value))
                value
            }
        }
        return Snapshot(playlists, favorites, recent, guides, validated)
    }
    /**
     * Counts brackets outside string literals, tracking backslash escapes, so in {"a":"}"} the
     * quoted brace is ignored and depth returns to 0; nesting deeper than 20 or a closing bracket
     * without an opener is rejected.
     */
    private fun rejectPathologicalDepth(text: String) {
        var depth = 0
        var quoted = false
        var escaped = false
        for (character in text) {
            when {
                quoted -> quoted = when {
                    escaped -> { escaped = false; true }
                    character == '\\' -> { escaped = true; true }
                    character == '"' -> false
                    else -> true
                }
                character == '"' -> quoted = true
                character == '[' || character == '{' -> require(++depth <= 20)
                character == ']' || character == '}' -> {
                    require(--depth >= 0)
                }
            }
        }
        // Input that ends inside a string or with brackets still open is rejected.
        require(depth == 0 && !quoted && !escaped)
    }
    private fun keys(value: JSONObject) = value.keys().asSequence().toSet()
    // Rejects any key outside the allowed set; missing keys are not checked here.
    private fun only(value: JSONObject, allowed: Set<String>) = require(keys(value).all(allowed::contains))
    /**
     * An absent optional key yields an empty string; a present value must be a String within
     * maximum, non-blank when required, and free of NUL characters.
     */
    private fun text(value: JSONObject, key: String, maximum: Int, required: Boolean = false): String {
        if (!value.has(key)) { require(!required); return "" }
        val result = value[key]
        require(result is String && result.length <= maximum && (!required || result.isNotBlank()) &&
            '\u0000' !in result)
        return result
    }
    // Accepts only URLs that OkHttp can parse, up to 8192 characters.
    private fun web(value: String) = require(value.length <= 8192 && value.toHttpUrlOrNull() != null)
    /**
     * An absent flag is allowed; when present, it must be a JSON boolean.
     */
    private fun flag(value: JSONObject, key: String) = require(!value.has(key) || value[key] is Boolean)
}
