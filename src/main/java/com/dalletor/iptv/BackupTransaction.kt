/*
 * Applies grouped preference writes through a port, accepting only allowlisted group and key
 * pairs. Before writing, it stores a JSON journal of the previous values in the secure group.
 * Other groups are written first, then the secure group, whose write also clears the journal. If a
 * step fails, the journal values are written back. The public recover replays a journal left
 * behind by an interrupted apply.
 */
package com.dalletor.iptv

import org.json.JSONObject

/** Allowlisted backup transaction with a rollback journal. */
object BackupTransaction {
    const val JOURNAL = "backup_restore_journal"
    class Failure(val rolledBack: Boolean) : Exception()

    /**
     * Accepts keys that BackupDocument declares, plus the secure playlists, favorites, recent and
     * epg_ keys, plus the two marker flags.
     */
    private fun allowed(group: String, key: String): Boolean {
        val specs = BackupDocument.groups[group]
        return specs?.containsKey(key) == true || (
            group == "secure" && (key in setOf("playlists", "favorites", "recent") || key.matches(Regex("epg_[A-Za-z0-9_-]{1,80}")))
        ) || (group == "smartbuffer" && key == "sixty_second_default_applied") || (group == "visual_style" && key == "waterfront_default_applied")
    }
    private fun validate(groups: Map<String, Map<String, Any?>>) {
        // require throws IllegalArgumentException for an unknown group, a key outside the
        // allowlist, or an unsupported value type.
        require(groups.keys.all { it in BackupDocument.groups })
        groups.forEach { (group, values) -> values.forEach { (key, value) ->
            require(allowed(group, key)); require(value == null || value is String || value is Boolean || value is Int || value is Long) }
        }
    }
    /**
     * A null value is stored as JSONObject.NULL so a key removal is recorded. The encoded text is
     * limited to 8 MiB of characters.
     */
    private fun encode(groups: Map<String, Map<String, Any?>>): String {
        val root = JSONObject(); groups.forEach { (group, values) ->
            root.put(group, JSONObject().also { json -> values.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) } })
        }
        return root.toString().also { require(it.length <= 8 * 1024 * 1024) }
    }
    private fun decode(journal: String): Map<String, Map<String, Any?>> {
        require(journal.length <= 8 * 1024 * 1024)
        val root = JSONObject(journal)
        return root.keys().asSequence().associateWith { group ->
            val json = root.getJSONObject(group)
            json.keys().asSequence().associateWith { key -> json.get(key).takeUnless { it == JSONObject.NULL } }
        }.also(::validate)
    }
    fun apply(port: BackupPreferencePort, after: Map<String, Map<String, Any?>>) {
        validate(after)
        // An existing journal means an earlier apply never finished, so this throws until recover
        // runs.
        check(port.read("secure", setOf(JOURNAL))[JOURNAL] == null)
        // Only the keys about to change are saved, and absent keys are saved as null so recovery
        // removes them.
        val before = after.mapValues { (group, values) -> port.read(group, values.keys) }
        validate(before)
        val beforeJson = encode(before)
        // The journal is committed before any target group is touched.
        check(port.write("secure", mapOf(JOURNAL to beforeJson)))
        try {
            after.forEach { (group, values) -> if (group != "secure") check(port.write(group, values)) }
            // The secure group is written last, in the same commit that clears the journal.
            val secure = after["secure"].orEmpty() + (JOURNAL to null)
            check(port.write("secure", secure))
        } catch (error: Exception) {
            // rolledBack is true only when recovery completes. Errors raised before the try
            // propagate without Failure.
            throw Failure(runCatching { recover(port, beforeJson) }.getOrDefault(false))
        }
    }
    fun recover(port: BackupPreferencePort): Boolean {
        val journal = port.read("secure", setOf(JOURNAL))[JOURNAL] ?: return false
        require(journal is String)
        return recover(port, journal)
    }
    private fun recover(port: BackupPreferencePort, journal: String): Boolean {
        val before = decode(journal)
        // The journal is written again first, so a recovery that is itself interrupted can be
        // repeated.
        check(port.write("secure", mapOf(JOURNAL to journal)))
        before.forEach { (group, values) ->
            if (group != "secure") check(port.write(group, values))
        }
        val secure = before["secure"].orEmpty() + (JOURNAL to null)
        check(port.write("secure", secure))
        return true
    }
}
