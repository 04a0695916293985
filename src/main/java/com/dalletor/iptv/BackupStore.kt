/*
 * Adapts SharedPreferences to BackupPreferencePort, sending group "secure" to the injected
 * preferences and every other group to a private preferences file of that name. capture reads
 * playlists, guides, filtered channel lists and settings into a snapshot. restore turns a snapshot
 * into per-group writes and hands them to BackupTransaction. recover replays a journal left by an
 * interrupted restore.
 */
package com.dalletor.iptv

import android.content.Context
import android.content.SharedPreferences
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/** Android SharedPreferences adapter and capture/restore boundary for validated backups. */
class BackupStore(
    private val context: Context,
    private val secure: SharedPreferences,
) : BackupPreferencePort {

    private fun prefs(group: String): SharedPreferences =
        if (group == "secure") secure else context.getSharedPreferences(group, Context.MODE_PRIVATE)

    /**
     * The group's whole map is read once, and every requested key gets an entry, with null where
     * the key is absent.
     */
    override fun read(group: String, keys: Set<String>): Map<String, Any?> {
        val map = prefs(group).all
        return keys.associateWith { map[it] }
    }

    /**
     * A null value removes the key. A value of any other unsupported type throws before commit, so
     * that call writes none of its values.
     */
    override fun write(group: String, values: Map<String, Any?>): Boolean {
        val editor = prefs(group).edit()
        values.forEach { (key, value) ->
            when (value) {
                null -> editor.remove(key)
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                else -> error("Unsupported preference type")
            }
        }
        // commit is synchronous and returns whether the write persisted, and BackupTransaction
        // checks that result.
        return editor.commit()
    }

    fun capture(): BackupDocument.Snapshot {
        // A missing playlist list reads as "[]". A playlist without an "id" makes getString throw.
        val playlists = org.json.JSONArray(secure.getString("playlists", "[]"))
        val validIds = (0 until playlists.length()).map { playlists.getJSONObject(it).getString("id") }.toSet()
        val guides = JSONObject()
        validIds.forEach { id ->
            val guide = secure.getString("epg_$id", null)?.takeIf(String::isNotBlank)
            if (guide != null) guides.put(id, guide)
        }
        // A stored value that is missing or fails spec.valid is replaced by spec.default, so
        // settings always holds every key that BackupDocument declares.
        val settings = BackupDocument.groups.mapValues { (group, specs) ->
            val raw = read(group, specs.keys)
            specs.mapValues { (key, spec) ->
                val value = raw[key]
                if (value == null) spec.default else value.takeIf(spec.valid) ?: spec.default
            }
        }
        // Favorites are capped at 200 entries and recent at 12.
        val snapshot = BackupDocument.Snapshot(playlists, captureChannels(validIds, "favorites", 200), captureChannels(validIds, "recent", 12), guides, settings)
        // The snapshot is serialized and parsed again, so captured data passes the same validation
        // as imported data, and the parsed copy is returned.
        return BackupDocument.parse(snapshot.bytes())
    }

    private fun captureChannels(validIds: Set<String>, key: String, limit: Int): org.json.JSONArray {
        val input = org.json.JSONArray(secure.getString(key, "[]"))
        val output = org.json.JSONArray()
        for (index in 0 until input.length()) {
            val channel = input.getJSONObject(index)
            if (channel.optString("url").toHttpUrlOrNull() == null) continue
            val source = channel.optString("source")
            // A channel with an empty source is kept, but one that names a playlist id absent from
            // the playlists is dropped.
            if (source.isNotEmpty() && source !in validIds) continue
            // The channel is copied through its JSON text so the stored array is left unmodified,
            // and a non-blank poster that is not an HTTP URL is blanked.
            val copy = JSONObject(channel.toString()).apply {
                val poster = optString("poster")
                if (poster.isNotBlank() && poster.toHttpUrlOrNull() == null) put("poster", "")
            }
            output.put(copy)
            // For example, with a limit of 12, the loop stops after the twelfth accepted channel,
            // even if more input remains.
            if (output.length() >= limit) break
        }
        return output
    }

    fun restore(snapshot: BackupDocument.Snapshot) {
        val verified = BackupDocument.parse(snapshot.bytes())
        val operations = verified.settings.mapValues { (_, values) -> values.toMutableMap<String, Any?>() }.toMutableMap()
        operations.getValue("secure").apply {
            put("playlists", verified.playlists.toString())
            put("favorites", verified.favorites.toString())
            put("recent", verified.recent.toString())
            // Every stored guide key is first marked for removal. Guides from the snapshot then
            // overwrite their own keys, so guides missing from the backup are deleted.
            secure.all.keys.filter { Regex("epg_[A-Za-z0-9_-]{1,80}").matches(it) }.forEach { put(it, null) }
            verified.guides.keys().forEach { id -> put("epg_$id", verified.guides.getString(id)) }
        }
        // Both marker flags are written as true on every restore, and BackupTransaction allowlists
        // them explicitly.
        operations.getValue("smartbuffer")["sixty_second_default_applied"] = true
        operations.getValue("visual_style")["waterfront_default_applied"] = true
        // The journal lets a failed or interrupted restore be rolled back.
        BackupTransaction.apply(this, operations)
    }

    fun recover(): Boolean = BackupTransaction.recover(this)
}
