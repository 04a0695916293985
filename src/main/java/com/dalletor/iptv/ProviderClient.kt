/*
 * Talks to an IPTV provider's JSON API: it checks the account, loads live, movie and series lists,
 * episodes, short programme guides and movie details, and builds playback and timeshift URLs that
 * carry the user name and password as path segments. Every request goes through one OkHttpClient
 * and checks a shared volatile canceled flag, so cancel() stops work in progress until
 * resetCancellation() clears it. authenticate runs first in live() and catalog() and stores the
 * provider time zone that shortGuide and replayUrl later use. fetch buffers whole bodies up to 64
 * MiB, while streamItems parses stream lists as they arrive, up to 128 MiB. Both report byte
 * progress at most once per 250 ms.
 */
package com.dalletor.iptv

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * progress receives (bytes read so far, declared body length), and the length is -1 when the
 * server sends none. providerTimeZone is replaced by each authenticate call that parses.
 */
class ProviderClient(
    private var providerTimeZone: String = "UTC",
    private val progress: (Long, Long) -> Unit = { _, _ -> }
) {
    // Written by cancel(), possibly from another thread, and read inside the read loops. It stays
    // true until resetCancellation(), so every later fetch or streamItems call throws
    // CancellationException at once.
    @Volatile private var canceled = false
    // Used with matches(), which needs the whole string to match, so "12a" and "" are rejected
    // before an id goes into a URL.
    private val numericId = Regex("[0-9]+")
    private val extensionPattern = Regex("[a-z0-9]{1,8}")
    // callTimeout limits the whole call, body reading included, to 90 s, so a large stream list
    // must finish within it. followSslRedirects(false) stops OkHttp following redirects that
    // switch between http and https.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(false)
        .build()

    fun resetCancellation() { canceled = false }
    fun cancel() {
        canceled = true
        // Cancelling in-flight calls unblocks a pending read with an IOException, so the caller's
        // thread does not wait out the read timeout.
        client.dispatcher.cancelAll()
    }

    // Passes value through ProviderUrls.web and returns the whole body as UTF-8 text. 401 and 403
    // map to provider_login, and any other non-2xx status maps to provider_server.
    fun fetch(value: String): String {
        if (canceled) throw CancellationException()
        val url = ProviderUrls.web(value)
        val request = Request.Builder().url(url).header("User-Agent", "DalleTorIPTV/0.3.0").build()
        return client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403)
                throw ProviderFailure(R.string.provider_login)
            if (!response.isSuccessful) throw ProviderFailure(R.string.provider_server)
            val body = response.body ?: throw ProviderFailure(R.string.provider_response)
            // contentLength() is -1 when unknown, so this early check only catches declared sizes.
            // The counter in the loop enforces the same limit for bodies of unknown length.
            if (body.contentLength() > 64 * 1024 * 1024)
                throw ProviderFailure(R.string.provider_too_large)
            val total = body.contentLength()
            var done = 0L
            var lastUpdate = 0L
            body.byteStream().use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        // Checked before every 32 KiB read, so a cancel takes effect within one
                        // buffer.
                        if (canceled) throw CancellationException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        done += read
                        if (done > 64 * 1024 * 1024)
                            throw ProviderFailure(R.string.provider_too_large)
                        output.write(buffer, 0, read)
                        val now = System.nanoTime()
                        // 250_000_000 ns is 250 ms, which throttles callbacks to at most four per
                        // second however small the chunks are.
                        if (now - lastUpdate > 250_000_000) {
                            lastUpdate = now
                            progress(done, total)
                        }
                    }
                    // Reports the final count after the loop, so the listener sees completion even
                    // when the last chunk fell inside the throttle window.
                    progress(done, total)
                    output.toString("UTF-8")
                }
            }
        }
    }

    fun zone(): String = providerTimeZone

    // A blank user or an empty password fails with provider_missing before any request is made. A
    // password made only of spaces is still sent.
    private fun authenticate(server: String, user: String, password: String) {
        if (user.isBlank() || password.isEmpty()) throw ProviderFailure(R.string.provider_missing)
        val root = try {
            JSONObject(fetch(ProviderUrls.api(server, user, password).toString()))
        } catch (_: JSONException) {
            throw ProviderFailure(R.string.provider_response)
        }
        // The zone is kept only if it is a known TimeZone ID. A missing server_info or an unknown
        // name falls back to "UTC". It is stored before the login checks below, so a rejected
        // login still updates it.
        providerTimeZone = root.optJSONObject("server_info")?.optString("timezone")
            ?.takeIf { it in TimeZone.getAvailableIDs() } ?: "UTC"
        val account = root.optJSONObject("user_info") ?: throw ProviderFailure(R.string.provider_login)
        // optString turns a numeric 1 into "1", so auth may be a string or a number. status is
        // compared ignoring case.
        if (account.optString("auth") != "1") throw ProviderFailure(R.string.provider_login)
        if (!account.optString("status").equals("Active", true))
            throw ProviderFailure(R.string.provider_inactive)
    }

    // A body that parses but is not a JSON array raises JSONException and becomes
    // provider_response. Network and HTTP failures pass through unchanged from fetch.
    private fun array(server: String, user: String, password: String, action: String): JSONArray = try {
        JSONArray(fetch(ProviderUrls.api(server, user, password, action).toString()))
    } catch (_: JSONException) {
        throw ProviderFailure(R.string.provider_response)
    }

    // Builds base/type/user/password/id.extension. addPathSegment escapes each value, so a
    // password containing "/" stays one segment. For example, type "series", id "42" and extension
    // "mkv" give .../series/<user>/<password>/42.mkv.
    private fun mediaUrl(
        server: String,
        user: String,
        password: String,
        type: String,
        id: String,
        extension: String
    ): String = ProviderUrls.base(server).newBuilder()
        .addPathSegment(type)
        .addPathSegment(user.trim())
        .addPathSegment(password)
        .addPathSegment("$id.$extension")
        .build()
        .toString()

    // "MKV" becomes "mkv", while "" or "m3u8?x" falls back to "mp4".
    private fun extension(value: String): String =
        value.lowercase().takeIf { it.matches(extensionPattern) } ?: "mp4"

    // Does not authenticate first, and counts every array element, including non-objects.
    fun liveCategoryCount(server: String, user: String, password: String): Int =
        array(server, user, password, "get_live_categories").length()

    // One row type for all three kinds: vod is true for movies and series, and series only for
    // series. group holds the raw category id until catalog swaps in the category name.
    data class Live(
        val name: String,
        val url: String,
        val epgId: String,
        val group: String,
        val vod: Boolean = false,
        val series: Boolean = false,
        val seriesId: String = "",
        val poster: String = "",
        val streamId: String = "",
        val description: String = "",
        val year: String = "",
        val rating: String = "",
        val archiveDays: Int = 0,
        val adult: Boolean = false
    )

    // No category lookup happens here, so group stays the provider's category id.
    fun live(server: String, user: String, password: String): List<Live> {
        authenticate(server, user, password)
        return streamItems(server, user, password, "get_live_streams", "live")
    }

    data class Episode(
        val season: Int,
        val number: Int,
        val name: String,
        val url: String,
        val poster: String = "",
        val description: String = ""
    )
    // failed counts the sections that threw. failedSections names them as "live", "movies" or
    // "series".
    data class Catalog(
        val items: List<Live>,
        val failed: Int,
        val failedSections: Set<String> = emptySet()
    ) {
        /**
         * Live means neither vod nor series, and movies means vod but not series. live_groups
         * counts distinct non-blank group names of live items, so three channels in "News" and one
         * in "" give 1.
         */
        fun counts(): Map<String, Any> {
            val groups = HashSet<String>()
            val live = items.count { !it.vod && !it.series }
            val movies = items.count { it.vod && !it.series }
            val series = items.count { it.series }
            items.forEach { if (!it.vod && !it.series && it.group.isNotBlank()) groups.add(it.group) }
            return mapOf(
                "live" to live,
                "movies" to movies,
                "series" to series,
                "live_groups" to groups.size,
                "failed_sections" to failed
            )
        }
    }

    // stage receives string resource ids in order: loading_account, then loading_live,
    // loading_movies and loading_series before each section.
    fun catalog(
        server: String,
        user: String,
        password: String,
        stage: (Int) -> Unit = {}
    ): Catalog {
        stage(R.string.loading_account)
        authenticate(server, user, password)
        val all = ArrayList<Live>()
        val failedSections = LinkedHashSet<String>()
        var failed = 0
        listOf(
            Triple("live", "get_live_streams", R.string.loading_live),
            Triple("movie", "get_vod_streams", R.string.loading_movies),
            Triple("series", "get_series", R.string.loading_series)
        ).forEach { (type, action, phase) ->
            stage(phase)
            // Each section is loaded independently, so a failing movie list still leaves live and
            // series items in the result.
            try {
                var section = streamItems(server, user, password, action, type)
                val adultCategories = LinkedHashSet<String>()
                // Any failure of the category request is swallowed and yields an empty map. Items
                // then keep their raw category ids, and adult comes only from the item itself.
                val categories = try {
                    val categoryAction = when (type) {
                        "live" -> "get_live_categories"
                        "movie" -> "get_vod_categories"
                        else -> "get_series_categories"
                    }
                    val list = array(server, user, password, categoryAction)
                    buildList {
                        for (i in 0 until list.length()) {
                            val category = list.optJSONObject(i) ?: continue
                            // optString renders a boolean as "true" and a number as "1", so both
                            // JSON forms mark a category as adult.
                            when (category.optString("is_adult")) {
                                "1", "true" -> adultCategories.add(category.optString("category_id"))
                            }
                            // If a category_id repeats, toMap keeps the last name.
                            add(category.optString("category_id") to category.optString("category_name"))
                        }
                    }.toMap()
                } catch (error: Exception) {
                    emptyMap()
                }
                section = section.map { item ->
                    val group = categories[item.group].orEmpty().ifBlank { item.group }
                    item.copy(group = group, adult = item.adult || adultCategories.contains(item.group))
                }
                all += section
            } catch (error: Exception) {
                // A cancel is rethrown as a fresh CancellationException instead of being counted
                // as a section failure, even when the error came from a cancelled socket.
                if (canceled || error is CancellationException) throw CancellationException()
                failed += 1
                // "movie" is stored as "movies" to match the key used by counts().
                failedSections.add(if (type == "movie") "movies" else type)
            }
        }
        // With no items at all, provider_response is raised if any section failed, and
        // provider_empty if every section answered with nothing.
        if (all.isEmpty()) {
            throw ProviderFailure(if (failed > 0) R.string.provider_response else R.string.provider_empty)
        }
        return Catalog(all, failed, failedSections)
    }

    // Parses the stream list token by token instead of going through fetch, so the raw body is
    // never held whole in memory.
    private fun streamItems(
        server: String,
        user: String,
        password: String,
        action: String,
        type: String
    ): List<Live> {
        if (canceled) throw CancellationException()
        val url = ProviderUrls.api(server, user, password, action)
        // Ends with an empty segment, so the prefix has a trailing slash and "id.ext" can be
        // appended. Series rows get no URL because their episodes get URLs from episodes().
        val prefix = if (type == "series") "" else ProviderUrls.base(server).newBuilder()
            .addPathSegment(if (type == "live") "live" else "movie")
            .addPathSegment(user.trim())
            .addPathSegment(password)
            .addPathSegment("").build().toString()
        val request = Request.Builder().url(url).header("User-Agent", "DalleTorIPTV/0.3.0").build()
        return client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403)
                throw ProviderFailure(R.string.provider_login)
            if (!response.isSuccessful) throw ProviderFailure(R.string.provider_server)
            val body = response.body ?: throw ProviderFailure(R.string.provider_response)
            val total = body.contentLength()
            // The declared length is checked up front. Bodies of unknown length are limited by the
            // counter in measure.
            if (total > 128L * 1024L * 1024L) throw ProviderFailure(R.string.provider_too_large)
            var done = 0L
            var lastUpdate = 0L
            // Counts streamed bytes, enforces the size limit and reports progress while parsing.
            val measured = object : FilterInputStream(body.byteStream()) {
                // Receives the result of each read. -1 at end of stream and 0 pass through without
                // being counted.
                private fun measure(read: Int): Int {
                    if (canceled) throw CancellationException()
                    if (read > 0) {
                        done += read
                        if (done > 128L * 1024L * 1024L)
                            throw ProviderFailure(R.string.provider_too_large)
                        val now = System.nanoTime()
                        if (now - lastUpdate > 250_000_000) {
                            lastUpdate = now
                            progress(done, total)
                        }
                    }
                    return read
                }
                override fun read(): Int {
                    val read = super.read()
                    // A single-byte read counts as one byte, and only when it did not hit end of
                    // stream.
                    if (read >= 0) measure(1)
                    return read
                }
                override fun read(buffer: ByteArray, offset: Int, count: Int): Int =
                    measure(super.read(buffer, offset, count))
            }
            // The top level must be an array. Anything else, such as an error object from the
            // provider, fails with provider_response.
            JsonReader(BufferedReader(InputStreamReader(measured, Charsets.UTF_8), 32768)).use { reader ->
                if (reader.peek() != JsonToken.BEGIN_ARRAY)
                    throw ProviderFailure(R.string.provider_response)
                reader.beginArray()
                buildList {
                    // Keys outside this set are skipped with skipValue, so large unused fields are
                    // never turned into strings.
                    val allowed = setOf(
                        "stream_id", "series_id", "name", "epg_channel_id", "category_id",
                        "container_extension", "cover", "stream_icon", "plot", "year",
                        "releaseDate", "release_date", "rating", "tv_archive",
                        "tv_archive_duration", "is_adult"
                    )
                    while (reader.hasNext()) {
                        if (canceled) throw CancellationException()
                        // Array elements that are not objects are skipped.
                        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                            reader.skipValue()
                            continue
                        }
                        reader.beginObject()
                        val fields = HashMap<String, String>(16)
                        while (reader.hasNext()) {
                            val name = reader.nextName()
                            if (name !in allowed) {
                                reader.skipValue()
                                continue
                            }
                            val token = reader.peek()
                            // Objects, arrays and nulls are skipped. nextString also reads NUMBER
                            // tokens as text, and booleans become "true" or "false".
                            if (token != JsonToken.STRING &&
                                reader.peek() != JsonToken.NUMBER &&
                                reader.peek() != JsonToken.BOOLEAN
                            ) {
                                reader.skipValue()
                                continue
                            }
                            val raw = if (reader.peek() == JsonToken.BOOLEAN) {
                                reader.nextBoolean().toString()
                            } else reader.nextString()
                            // Values are truncated after reading: plot to 3000 characters, image
                            // URLs to 8192, and everything else to 500.
                            val limit = when (name) {
                                "plot" -> 3000
                                "cover", "stream_icon" -> 8192
                                else -> 500
                            }
                            fields[name] = raw.take(limit)
                        }
                        reader.endObject()
                        // The id field depends on type. A missing or non-numeric id drops the
                        // whole entry.
                        val sourceId = fields[if (type == "series") "series_id" else "stream_id"].orEmpty()
                        if (sourceId.matches(numericId)) {
                            val streamUrl = if (type == "series") "" else {
                                // Live streams always use ".ts". A movie uses its sanitized
                                // container_extension, so prefix ".../movie/u/p/" plus "123" and
                                // "mkv" gives ".../movie/u/p/123.mkv".
                                val suffix = if (type == "live") "ts"
                                else extension(fields["container_extension"] ?: "mp4")
                                prefix + sourceId + "." + suffix
                            }
                            // The name defaults to "Channel". year comes from year, releaseDate or
                            // release_date, in that order, cut to four characters, so "2019-05-01"
                            // becomes "2019". Archive days count only when tv_archive is "1",
                            // clamped to 0..365, with non-numbers giving 0.
                            add(Live(
                                fields["name"] ?: "Channel",
                                streamUrl,
                                fields["epg_channel_id"].orEmpty(),
                                fields["category_id"].orEmpty(),
                                type != "live",
                                type == "series",
                                if (type == "series") sourceId else "",
                                fields[if (type == "series") "cover" else "stream_icon"].orEmpty(),
                                sourceId,
                                fields["plot"].orEmpty(),
                                (fields["year"] ?: fields["releaseDate"] ?: fields["release_date"]
                                ).orEmpty().take(4),
                                fields["rating"].orEmpty(),
                                if (fields["tv_archive"] == "1") {
                                    fields["tv_archive_duration"]?.toIntOrNull()
                                        ?.coerceIn(0, 365) ?: 0
                                } else 0,
                                setOf("1", "true").contains(fields["is_adult"])
                            ))
                        }
                    }
                    reader.endArray()
                    // Sends one last progress report with the final byte count after the array is
                    // closed.
                    progress(done, total)
                }
            }
        }
    }

    // check throws IllegalStateException for a non-numeric series id before any request is made.
    fun episodes(server: String, user: String, password: String, seriesId: String): List<Episode> {
        check(seriesId.matches(numericId))
        val url = ProviderUrls.api(server, user, password, "get_series_info").newBuilder()
            .addQueryParameter("series_id", seriesId).build()
        val root = try {
            JSONObject(fetch(url.toString()))
        } catch (_: JSONException) {
            throw ProviderFailure(R.string.provider_response)
        }
        // Expects episodes to be an object keyed by season. Any other shape, or no key at all,
        // fails with provider_empty.
        val bySeason = root.optJSONObject("episodes") ?: throw ProviderFailure(R.string.provider_empty)
        val output = mutableListOf<Episode>()
        val names = bySeason.keys()
        while (names.hasNext()) {
            val seasonKey = names.next()
            val array = bySeason.optJSONArray(seasonKey) ?: continue
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (!id.matches(numericId)) continue
                // optInt also parses numeric strings. The season falls back to the numeric season
                // key, then to 0. The episode number falls back to the position in the array plus
                // one.
                val season = item.optInt("season", seasonKey.toIntOrNull() ?: 0)
                val number = item.optInt("episode_num", i + 1)
                val name = item.optString("title", "Episode")
                val ext = item.optString("container_extension", "mp4")
                val details = item.optJSONObject("info")
                val poster = details?.optString("movie_image").orEmpty()
                val plot = details?.optString("plot").orEmpty()
                output.add(Episode(season, number, name, mediaUrl(server, user, password, "series", id, extension(ext)), poster, plot))
            }
        }
        if (output.isEmpty()) throw ProviderFailure(R.string.provider_empty)
        // Sorted by season, then by episode number. JSONObject key order does not matter.
        return output.sortedWith(compareBy({ it.season }, { it.number }))
    }

    // A non-numeric id returns an empty list without a request. archive switches to
    // get_simple_data_table. Every non-2xx status, 401 included, maps to provider_server.
    fun shortGuide(
        server: String,
        user: String,
        password: String,
        id: String,
        archive: Boolean = false
    ): List<GuideProgramme> {
        if (!id.matches(numericId)) return emptyList()
        val action = if (archive) "get_simple_data_table" else "get_short_epg"
        val url = ProviderUrls.api(server, user, password, action).newBuilder()
            .addQueryParameter("stream_id", id)
            .addQueryParameter("limit", "30")
            .build()
        val request = Request.Builder().url(url).header("User-Agent", "DalleTorIPTV/${BuildConfig.VERSION_NAME}").build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ProviderFailure(R.string.provider_server)
            val body = response.body ?: throw ProviderFailure(R.string.provider_response)
            // The body goes through BoundedInputStream with a 2 MiB argument before it reaches the
            // JSON reader.
            JsonReader(BoundedInputStream(body.byteStream(), 2L * 1024 * 1024)
                .bufferedReader(Charsets.UTF_8)).use { reader ->
                val fields = setOf(
                    "start_timestamp", "stop_timestamp", "end_timestamp", "start", "end",
                    "title", "description"
                )
                // Stores strings and numbers truncated to the field's limit, and skips any other
                // value type.
                fun text(name: String, target: MutableMap<String, String>) {
                    val limit = when (name) {
                        "description" -> 4096
                        "title" -> 1024
                        else -> 100
                    }
                    if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                        target[name] = reader.nextString().take(limit)
                    } else reader.skipValue()
                }
                buildList {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() != "epg_listings") {
                            reader.skipValue()
                            continue
                        }
                        // An epg_listings that is not an array gives an empty list.
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) return@buildList
                        reader.beginArray()
                        var count = 0
                        // At most 64 elements are examined, whatever the requested limit. Skipped
                        // non-objects still count toward the 64.
                        while (reader.hasNext() && count < 64) {
                            count += 1
                            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                                reader.skipValue()
                                continue
                            }
                            val values = HashMap<String, String>()
                            reader.beginObject()
                            while (reader.hasNext()) {
                                val name = reader.nextName()
                                if (name in fields) text(name, values) else reader.skipValue()
                            }
                            reader.endObject()
                            // Numeric timestamps are epoch seconds, so "3600" becomes 3_600_000
                            // ms. Without one, the text form is parsed by GuideProgramme.parseTime
                            // in the provider's zone.
                            val start = values["start_timestamp"]?.toLongOrNull()?.times(1000)
                                ?: GuideProgramme.parseTime(values["start"].orEmpty(), providerTimeZone)
                            // stop_timestamp is preferred over end_timestamp, and the text "end"
                            // is used last.
                            val end = (values["stop_timestamp"] ?: values["end_timestamp"])
                                ?.toLongOrNull()?.times(1000)
                                ?: GuideProgramme.parseTime(values["end"].orEmpty(), providerTimeZone)
                            // Entries with no positive start, or with an end not after the start,
                            // are dropped.
                            if (start > 0 && end > start) {
                                add(GuideProgramme(start, end,
                                    decodeEpg(values["title"].orEmpty()).take(500),
                                    decodeEpg(values["description"].orEmpty()).take(2048)))
                            }
                        }
                        // Leaves the object once epg_listings is read. Keys after it are not read.
                        break
                    }
                }.sortedBy { item -> item.start }
            }
        }
    }

    // Guide texts may be Base64; keep the original when decoding yields invalid or control characters.
    private fun decodeEpg(value: String): String {
        // Base64.decode throws IllegalArgumentException on bad input, which keeps the value as
        // sent. A U+FFFD replacement character shows the bytes were not valid UTF-8.
        return try {
            val decoded = String(
                Base64.decode(value, Base64.DEFAULT),
                Charsets.UTF_8
            )
            if (decoded.any { it == '\uFFFD' || (it.code < 32 && it !in "\n\r\t") }) value else decoded
        } catch (_: Exception) {
            value
        }
    }

    // The path is base/timeshift/user/password/minutes/stamp/id.ts, and the start is formatted in
    // the provider's time zone.
    fun replayUrl(
        server: String,
        user: String,
        password: String,
        id: String,
        start: Long,
        end: Long
    ): String {
        check(id.matches(numericId))
        // Rounds the duration up to whole minutes and clamps it to 1..1440. For example, 90_000 ms
        // gives (90_000 + 59_999) / 60_000 = 2, and an end at or before the start gives 1.
        val minutes = ((end - start + 59_999) / 60_000).coerceIn(1, 1440)
        val stamp = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone(providerTimeZone)
        }.format(Date(start))
        return ProviderUrls.base(server).newBuilder().addPathSegment("timeshift")
            .addPathSegment(user.trim()).addPathSegment(password)
            .addPathSegment(minutes.toString()).addPathSegment(stamp).addPathSegment("$id.ts")
            .build().toString()
    }

    data class MediaDetails(
        val plot: String = "",
        val genre: String = "",
        val duration: String = "",
        val cast: String = "",
        val director: String = ""
    )

    // A missing info object gives an all-empty MediaDetails. plot falls back to description only
    // when the plot key is absent or null.
    fun movieDetails(server: String, user: String, password: String, id: String): MediaDetails {
        check(id.matches(numericId))
        val url = ProviderUrls.api(server, user, password, "get_vod_info").newBuilder()
            .addQueryParameter("vod_id", id).build()
        val info = JSONObject(fetch(url.toString())).optJSONObject("info")
            ?: return MediaDetails()
        return MediaDetails(
            info.optString("plot", info.optString("description")),
            info.optString("genre"),
            info.optString("duration"),
            info.optString("cast"),
            info.optString("director")
        )
    }
}
