/*
 * Stores the channel catalogue as encrypted JSON in two alternating files, with a
 * SharedPreferences integer naming the current one. save writes each source's fingerprint and
 * every channel into the other file, syncs it, then commits the new index. load reads the current
 * file first and falls back to the other, and read rebuilds only the channels whose source
 * fingerprint still matches. save and load share the object's lock, so they do not interleave.
 */
package com.dalletor.iptv

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.dalletor.iptv.MainActivity.Channel
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.security.MessageDigest

/**
 * The encrypted library cache. Every catalogue save is written whole into the
 * INACTIVE of two slots, synced to disk, and only then does a separate marker
 * flip it active. A failed write or read leaves the previous generation
 * untouched and usable — `load` tries the active slot first and falls back to
 * the alternate. Items are bound to the exact playlist they were fetched from
 * (SHA-256 of url, type, credentials and the vod/series settings): a changed
 * account invalidates its cached items.
 */
object CatalogStore {
    private const val PREFS = "catalogue_state"
    /**
     * Holds 0 or 1; a missing value reads as 0, so the first save writes slot 1.
     */
    private const val KEY_ACTIVE = "active"

    /**
     * save and read both go through this wrapper with the same key and AES256-GCM-HKDF scheme, so
     * a slot written here decrypts in read.
     */
    private fun encrypted(context: Context, file: File) =
        EncryptedFile.Builder(
            context,
            file,
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()

    /**
     * Hashes the six listed fields of a source; changing any one, such as the password, gives a
     * different 64-character hex string and so drops that source's cached items on the next read.
     */
    private fun fingerprint(source: PlaylistSource): String {
        // The NUL separator keeps field boundaries apart: user "ab" with password "c" and user "a"
        // with password "bc" hash differently.
        val material = listOf(
            source.url,
            source.type,
            source.user,
            source.password,
            source.vod,
            source.series,
        ).joinToString("\u0000")
        // Each digest byte formats as two lowercase hex digits, so 32 bytes give 64 characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns true only after the new slot is synced and the marker committed; on false the marker
     * is unchanged, so load keeps returning the previous generation.
     */
    @Synchronized
    fun save(
        context: Context,
        sources: List<PlaylistSource>,
        channels: List<Channel>,
    ): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val active = preferences.getInt(KEY_ACTIVE, 0)
        // Writes the slot that is not active: active 0 writes 1, active 1 writes 0.
        val slot = if (active == 0) 1 else 0
        val file = File(context.filesDir, "catalogue-$slot.enc")
        return try {
            // The inactive slot is always written from scratch.
            if (file.exists() && !file.delete()) return false
            // EncryptedFile will not open output over an existing file, which is why the delete
            // above must succeed first; a failed delete returns false with nothing else touched.
            encrypted(context, file).openFileOutput().use { output ->
                JsonWriter(BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 32 * 1024)).use { json ->
                    json.beginObject()
                    // sources must come before items, because read filters each item as it meets
                    // it against the fingerprints it has already seen.
                    json.name("sources").beginObject()
                    sources.forEach { json.name(it.id).value(fingerprint(it)) }
                    json.endObject()
                    json.name("items").beginArray()
                    // Every channel is written regardless of its source; filtering happens only at
                    // read time.
                    channels.forEach { channel ->
                        json.beginObject()
                        json.name("name").value(channel.name)
                        json.name("url").value(channel.url)
                        json.name("id").value(channel.id)
                        json.name("group").value(channel.group)
                        json.name("source").value(channel.sourceId)
                        // vod, series and adult are written as JSON booleans and archiveDays as a
                        // number, which read decodes by token.
                        json.name("vod").value(channel.vod)
                        json.name("series").value(channel.series)
                        json.name("seriesId").value(channel.seriesId)
                        json.name("poster").value(channel.poster)
                        json.name("streamId").value(channel.streamId)
                        json.name("description").value(channel.description)
                        json.name("year").value(channel.year)
                        json.name("rating").value(channel.rating)
                        json.name("archiveDays").value(channel.archiveDays)
                        json.name("adult").value(channel.adult)
                        json.endObject()
                    }
                    json.endArray()
                    json.endObject()
                }
            }
            // Reopening in append mode keeps the encrypted bytes and forces them to disk before
            // the marker can point at them.
            FileOutputStream(file, true).use { it.fd.sync() }
            // commit is synchronous; a false result throws here, so the catch removes the new slot
            // and the old one stays active.
            check(preferences.edit().putInt(KEY_ACTIVE, slot).commit())
            true
        } catch (e: Exception) {
            file.delete()
            false
        }
    }

    /**
     * A slot is skipped only when missing or when read returns null, so a readable slot whose
     * items were all filtered out still wins; an empty list comes back when neither slot yields a
     * result.
     */
    @Synchronized
    fun load(context: Context, sources: List<PlaylistSource>): List<Channel> {
        val active = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_ACTIVE, 0)
        // With active 1 the order is slot 1, then slot 0.
        for (slot in listOf(active, 1 - active)) {
            val file = File(context.filesDir, "catalogue-$slot.enc")
            if (!file.exists()) continue
            val channels = read(context, file, sources) ?: continue
            if (slot != active) {
                // Records that the previous generation was served, with its item count.
                Diagnostics.record(
                    context,
                    "library_cache_fallback",
                    mapOf("items" to channels.size),
                )
            }
            return channels
        }
        return emptyList()
    }

    /**
     * Returns null on any exception, such as a decryption failure, malformed JSON or trailing
     * content, so load can try the other slot.
     */
    private fun read(context: Context, file: File, sources: List<PlaylistSource>): List<Channel>? =
        try {
            encrypted(context, file).openFileInput().use { input ->
                JsonReader(BufferedReader(InputStreamReader(input, Charsets.UTF_8), 32 * 1024)).use { json ->
                    // Only items of sources whose stored fingerprint matches the
                    // current playlist are kept.
                    val expected = sources.associate { it.id to fingerprint(it) }
                    val valid = mutableSetOf<String>()
                    val channels = mutableListOf<Channel>()
                    json.beginObject()
                    while (json.hasNext()) {
                        when (json.nextName()) {
                            "sources" -> {
                                json.beginObject()
                                while (json.hasNext()) {
                                    val id = json.nextName()
                                    // An id missing from the current sources looks up null and
                                    // never equals the stored string, so its items are dropped;
                                    // the stored value is consumed either way.
                                    if (expected[id] == json.nextString()) valid += id
                                }
                                json.endObject()
                            }
                            "items" -> {
                                json.beginArray()
                                while (json.hasNext()) {
                                    // Unknown item keys are collected but ignored.
                                    val row = HashMap<String, String>(16)
                                    json.beginObject()
                                    while (json.hasNext()) {
                                        val key = json.nextName()
                                        // Booleans were written as booleans: decode
                                        // by the token.
                                        row[key] = when (json.peek()) {
                                            JsonToken.BOOLEAN -> json.nextBoolean().toString()
                                            // A JSON null becomes an empty string, so a field
                                            // written as null reads back as empty, false or 0.
                                            JsonToken.NULL -> {
                                                json.nextNull()
                                                ""
                                            }
                                            else -> json.nextString()
                                        }
                                    }
                                    json.endObject()
                                    // An item without a source key gets an empty id and is kept
                                    // only if an empty id is among the valid sources.
                                    val sourceId = row["source"].orEmpty()
                                    if (sourceId in valid) {
                                        channels += Channel(
                                            name = row["name"].orEmpty(),
                                            url = row["url"].orEmpty(),
                                            id = row["id"].orEmpty(),
                                            group = row["group"].orEmpty(),
                                            sourceId = sourceId,
                                            vod = row["vod"] == "true",
                                            series = row["series"] == "true",
                                            seriesId = row["seriesId"].orEmpty(),
                                            poster = row["poster"].orEmpty(),
                                            streamId = row["streamId"].orEmpty(),
                                            description = row["description"].orEmpty(),
                                            year = row["year"].orEmpty(),
                                            rating = row["rating"].orEmpty(),
                                            archiveDays = row["archiveDays"]?.toIntOrNull() ?: 0,
                                            adult = row["adult"] == "true",
                                        )
                                    }
                                }
                                json.endArray()
                            }
                            else -> json.skipValue()
                        }
                    }
                    json.endObject()
                    // Anything after the top-level object makes the file untrusted.
                    check(json.peek() == JsonToken.END_DOCUMENT)
                    channels
                }
            }
        } catch (e: Exception) {
            null
        }
}
