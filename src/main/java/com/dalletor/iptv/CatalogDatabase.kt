/*
 * Keeps an encrypted SQLCipher catalogue of playlist items, one row per item per source, with a
 * per-source state row and a small key/value metadata table. Opening goes through the synchronized
 * companion `open`, which caches one instance per database path. Constructing an instance reads or
 * creates the key, loads the native library, opens the database, then reclassifies adult rows if
 * the stored revision is stale. Imports replace a source's rows inside one transaction. Reads
 * build a WHERE clause from a `Query`, cache count and group summaries, and page rows in `_id` or
 * alphabetical order. Every write clears the summary cache.
 */
package com.dalletor.iptv

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Looper
import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteOpenHelper

/**
 * The constructor is private, so instances come only from `open`. Property initializers and `init`
 * blocks run in declaration order, and the later ones depend on the earlier ones.
 */
class CatalogDatabase private constructor(
    context: Context,
    prefs: SharedPreferences,
    val fileName: String
) {
    /**
     * The key is read or created before `helper` is built, because the helper's constructor
     * receives it.
     */
    private val secret = keyFor(prefs, fileName)

    // The application context is used so the singleton never leaks an Activity.
    private val diagnosticsContext = context.applicationContext

    /**
     * Holds per-`Query` count and group results. `replaceSource` and `removeSource` invalidate it,
     * because any row change can make them stale.
     */
    private val summaries = CatalogSummaryCache<Query, Summary>()

    init {
        // This block sits above `helper`, so the native library is loaded before the open helper
        // is created.
        System.loadLibrary("sqlcipher")
    }

    private val helper = object : SQLiteOpenHelper(context, fileName, secret, null, VERSION, 0, null, null, true) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE source_state(id TEXT PRIMARY KEY,fingerprint TEXT NOT NULL,state TEXT NOT NULL,last_success INTEGER NOT NULL DEFAULT 0,item_count INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE metadata(k TEXT PRIMARY KEY,v TEXT NOT NULL)")
            db.execSQL("CREATE TABLE media(_id INTEGER PRIMARY KEY AUTOINCREMENT,identity TEXT NOT NULL,source_id TEXT NOT NULL,kind INTEGER NOT NULL,title TEXT NOT NULL,group_label TEXT NOT NULL,epg_id TEXT NOT NULL,url TEXT NOT NULL,series_id TEXT NOT NULL,artwork TEXT NOT NULL,stream_id TEXT NOT NULL,description TEXT NOT NULL,year_label TEXT NOT NULL,rating TEXT NOT NULL,archive_days INTEGER NOT NULL,adult INTEGER NOT NULL,search_title TEXT NOT NULL,UNIQUE(source_id,identity))")
            db.execSQL("CREATE INDEX media_section ON media(kind,source_id,group_label,_id)")
            db.execSQL("CREATE INDEX media_page ON media(kind,source_id,_id)")
            db.execSQL("CREATE INDEX media_name ON media(search_title,_id)")
            db.execSQL("CREATE INDEX media_identity ON media(identity,_id)")
            // A fresh database gets the version 2 indexes straight away, so `onUpgrade` only ever
            // sees databases created at version 1.
            browseIndexes(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The only supported path is 1 to 2. Any other pair fails `check` and throws
            // `IllegalStateException` while opening.
            if (oldVersion == 1 && newVersion == 2) {
                // Version 2 adds the browse and adult-identity indexes.
                browseIndexes(db)
            } else check(false)
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            // In SQLite a negative cache_size is a size in KiB, so this asks for about 2 MiB of
            // page cache, applied on every open.
            db.execSQL("PRAGMA cache_size=-2048")
            db.execSQL("PRAGMA temp_store=MEMORY")
        }
    }

    /**
     * Reading `writableDatabase` opens the file and runs `onCreate` or `onUpgrade` as needed, so
     * the recorded time covers schema work too.
     */
    private val db: SQLiteDatabase = SystemClock.elapsedRealtime().let { started ->
        PerfTrace.dbOp(diagnosticsContext, "DB_OPEN") { helper.writableDatabase }.also {
            Diagnostics.record(
                diagnosticsContext,
                "catalogue_database_open",
                mapOf("elapsed_ms" to SystemClock.elapsedRealtime() - started)
            )
        }
    }

    private fun browseIndexes(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX media_browse ON media(kind,source_id,adult,_id,group_label)")
        db.execSQL("CREATE INDEX media_adult_identity ON media(identity) WHERE adult=1")
    }

    init {
        // This runs after `db` is assigned, because it is declared below it.
        PerfTrace.dbOp(diagnosticsContext, "RECLASSIFY_ADULT") { reclassifyAdult() }
    }

    /**
     * Checks rows against the current `AdultContentPolicy` at most once per stored revision. If
     * the metadata value already matches `PARENTAL_REVISION`, it does no table scan.
     */
    private fun reclassifyAdult() {
        val upToDate = db.rawQuery(
            "SELECT v FROM metadata WHERE k='parental_revision'",
            emptyArray()
        ).use { cursor ->
            cursor.moveToFirst() && cursor.getString(0) == PARENTAL_REVISION
        }
        if (upToDate) return

        db.beginTransaction()
        try {
            db.rawQuery(
                "SELECT _id,title,group_label,adult FROM media ORDER BY _id",
                emptyArray()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows that are already flagged are skipped, so this pass only ever sets
                    // `adult` to 1 and never clears it.
                    if (cursor.getInt(3) != 0) continue
                    val group = cursor.getString(2)
                    val title = cursor.getString(1)
                    if (AdultContentPolicy.isAdult(group, title)) {
                        db.execSQL("UPDATE media SET adult=1 WHERE _id=?", arrayOf(cursor.getLong(0)))
                    }
                }
            }
            // The revision marker is written in the same transaction as the updates. If the pass
            // fails, the marker stays old and the scan runs again on the next open.
            db.execSQL("INSERT OR REPLACE INTO metadata(k,v) VALUES('parental_revision','2')")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun adultIdentities(): Set<String> = PerfTrace.dbOp(diagnosticsContext, "ADULT_IDS") { adultIdentitiesInner() }

    /**
     * A set is returned, so an identity flagged under several sources appears once.
     */
    private fun adultIdentitiesInner(): Set<String> {
        assertOffMainThread()
        return db.rawQuery("SELECT identity FROM media WHERE adult=1", emptyArray()).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
    }

    private fun assertOffMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw IllegalStateException("Catalogue I/O on UI thread")
    }

    data class Query(
        val section: String,
        val sourceIds: List<String>,
        val hideAdult: Boolean = true,
        val group: String = "",
        val source: String = "",
        val text: String = "",
        val favorites: Set<String>? = null,
        val alphabetical: Boolean = false
    )

    data class SourceStats(
        val items: Int,
        val live: Int,
        val movies: Int,
        val series: Int,
        val liveGroups: Int,
        val lastSuccess: Long
    )

    private data class Summary(val count: Int, val groups: List<String>)

    /**
     * Returns false when the row is missing, as well as when it holds any value other than "1".
     */
    fun legacyMigrated(): Boolean {
        assertOffMainThread()
        return db.rawQuery(
            "SELECT v FROM metadata WHERE k='legacy_migrated'", emptyArray()
        ).use { cursor -> cursor.moveToFirst() && cursor.getString(0) == "1" }
    }

    fun markLegacyMigrated() {
        assertOffMainThread()
        db.execSQL("INSERT OR REPLACE INTO metadata(k,v) VALUES('legacy_migrated','1')")
    }

    /**
     * @param beforeCommit Invoked after all rows are inserted and before the
     * transaction commits; throwing from it rolls the whole import back.
     */
    fun replaceSource(
        source: PlaylistSource,
        items: Iterable<MainActivity.Channel>,
        onProgress: (Int) -> Unit = {},
        beforeCommit: (() -> Unit)? = null
    ): Int = PerfTrace.dbOp(diagnosticsContext, "REPLACE_SOURCE") {
        replaceSourceInner(source, items, onProgress, beforeCommit)
    }

    /**
     * Returns the number of items iterated. `INSERT OR REPLACE` on UNIQUE(source_id, identity)
     * means two items with the same identity leave one row, yet both are counted in `item_count`.
     */
    private fun replaceSourceInner(
        source: PlaylistSource,
        items: Iterable<MainActivity.Channel>,
        onProgress: (Int) -> Unit,
        beforeCommit: (() -> Unit)?
    ): Int {
        assertOffMainThread()
        // The cache is cleared here and again in the `finally` block, so readers see fresh
        // summaries both during and after the import, whether it commits or rolls back.
        summaries.invalidate()
        var count = 0
        // The timestamp is taken when the import starts, not when it commits.
        val timestamp = System.currentTimeMillis()
        val fingerprint = fingerprint(source)
        // These two statements run before the transaction, so the IMPORTING state stays stored
        // even if the import rolls back. A new source's row starts with an empty fingerprint; the
        // new fingerprint is written only on success, at the final update.
        db.execSQL(
            "INSERT OR IGNORE INTO source_state(id,fingerprint,state) VALUES(?,?,'IMPORTING')",
            arrayOf(source.id, "")
        )
        db.execSQL("UPDATE source_state SET state='IMPORTING' WHERE id=?", arrayOf(source.id))
        db.beginTransaction()
        try {
            // The delete runs inside the transaction, so a rollback brings back the source's
            // previous rows.
            db.execSQL("DELETE FROM media WHERE source_id=?", arrayOf(source.id))
            db.compileStatement(
                "INSERT OR REPLACE INTO media(identity,source_id,kind,title,group_label,epg_id,url,series_id,artwork,stream_id,description,year_label,rating,archive_days,adult,search_title) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            ).use { statement ->
                for (item in items) {
                    statement.clearBindings()
                    // The series flag is checked first, so an item marked both series and vod is
                    // stored as kind 2.
                    val kind = if (item.series) "2" else if (item.vod) "1" else "0"
                    // These 13 strings fill parameters 1 to 13 in column order. Parameters 14 to
                    // 16 are bound separately below.
                    listOf(item.identity(), source.id, kind, item.name, item.group, item.id, item.url, item.seriesId, item.poster, item.streamId, item.description, item.year, item.rating).forEachIndexed { index, value ->
                        statement.bindString(index + 1, value)
                    }
                    statement.bindLong(14, item.archiveDays.toLong())
                    statement.bindLong(15, if (AdultContentPolicy.isAdult(item.group, item.name, item.adult)) 1L else 0L)
                    // `search_title` holds the same normalized key that `selection` builds from
                    // query text, so LIKE compares like with like.
                    statement.bindString(16, searchKey(item.name))
                    statement.executeInsert()
                    // Progress is reported every 512 items and not after the last one. For
                    // example, 1300 items trigger callbacks at 512 and 1024 only.
                    count++
                    if (count % 512 == 0) onProgress(count)
                }
            }
            // This runs after every row is written but before the state row turns READY, so
            // throwing here rolls back both.
            beforeCommit?.invoke()
            // The new fingerprint, READY state, start timestamp and count are written together.
            // Only a committed import makes the source match in `validSources`.
            db.execSQL(
                "UPDATE source_state SET fingerprint=?,state='READY',last_success=?,item_count=? WHERE id=?",
                arrayOf(fingerprint, timestamp, count, source.id)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            summaries.invalidate()
        }
        return count
    }

    fun sourceStats(source: PlaylistSource): SourceStats? = PerfTrace.dbOp(diagnosticsContext, "SOURCE_STATS") { sourceStatsInner(source) }

    /**
     * Returns null unless the state row's stored fingerprint equals the source's current one. That
     * covers a source never imported successfully, whose row holds an empty fingerprint, and a
     * source whose URL, credentials, type or flags have changed.
     */
    private fun sourceStatsInner(source: PlaylistSource): SourceStats? {
        assertOffMainThread()
        val last = db.rawQuery(
            "SELECT last_success FROM source_state WHERE id=? AND fingerprint=?",
            arrayOf(source.id, fingerprint(source))
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null else cursor.getLong(0)
        }
        var live = 0
        var movies = 0
        var series = 0
        // Kinds 0, 1 and 2 map to live, movies and series. Any other kind value is left out of the
        // totals.
        db.rawQuery("SELECT kind,COUNT(*) FROM media WHERE source_id=? GROUP BY kind", arrayOf(source.id)).use { cursor ->
            while (cursor.moveToNext()) when (cursor.getInt(0)) {
                0 -> live = cursor.getInt(1)
                1 -> movies = cursor.getInt(1)
                2 -> series = cursor.getInt(1)
            }
        }
        // Only non-empty live group labels are counted.
        val groups = db.rawQuery(
            "SELECT COUNT(DISTINCT group_label) FROM media WHERE source_id=? AND kind=0 AND group_label<>''",
            arrayOf(source.id)
        ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
        return SourceStats(live + movies + series, live, movies, series, groups, last)
    }

    /**
     * Both deletes share one transaction, so a failure leaves the rows and the state row in place.
     */
    fun removeSource(id: String) {
        assertOffMainThread()
        summaries.invalidate()
        db.beginTransaction()
        try { db.execSQL("DELETE FROM media WHERE source_id=?", arrayOf(id)); db.execSQL("DELETE FROM source_state WHERE id=?", arrayOf(id)); db.setTransactionSuccessful() }
        finally { db.endTransaction(); summaries.invalidate() }
    }

    fun validSources(sources: List<PlaylistSource>, enabledOnly: Boolean = true): List<String> = PerfTrace.dbOp(diagnosticsContext, "VALID_SOURCES") { validSourcesInner(sources, enabledOnly) }

    private fun validSourcesInner(sources: List<PlaylistSource>, enabledOnly: Boolean): List<String> {
        assertOffMainThread()
        // Sources filtered out, or missing from the list, have no entry in `current`. Their ids
        // never match, because the fingerprint column is NOT NULL.
        val current = sources.filter { !enabledOnly || it.enabled }.associate { it.id to fingerprint(it) }
        return db.rawQuery("SELECT id,fingerprint FROM source_state", emptyArray()).use { cursor ->
            buildList { while (cursor.moveToNext()) { val id = cursor.getString(0); if (current[id] == cursor.getString(1)) add(id) } }
        }
    }

    fun counts(sources: List<PlaylistSource>, enabledOnly: Boolean = false): Map<String, Int> = PerfTrace.dbOp(diagnosticsContext, "COUNTS") { countsInner(sources, enabledOnly) }

    /**
     * A map with all three keys set to zero is returned when no source is valid. Any kind other
     * than 0 or 1 is counted as series.
     */
    private fun countsInner(sources: List<PlaylistSource>, enabledOnly: Boolean): Map<String, Int> {
        assertOffMainThread()
        val ids = validSources(sources, enabledOnly)
        if (ids.isEmpty()) return mapOf("live" to 0, "movies" to 0, "series" to 0)
        val out = mutableMapOf("live" to 0, "movies" to 0, "series" to 0)
        db.rawQuery("SELECT kind,COUNT(*) FROM media WHERE source_id IN (${ids.joinToString(",") { "?" }}) GROUP BY kind", ids.toTypedArray()).use { cursor ->
            while (cursor.moveToNext()) out[when (cursor.getInt(0)) { 0 -> "live"; 1 -> "movies"; else -> "series" }] = cursor.getInt(1)
        }
        return out
    }

    /**
     * Builds a WHERE fragment and its positional arguments in matching order. Callers must bind
     * `args` before any extra parameters they append.
     */
    private fun selection(query: Query): Pair<String, Array<String>> {
        val args = mutableListOf<String>()
        val where = mutableListOf<String>()
        // With no sources the clause is the constant 0, which matches no rows.
        if (query.sourceIds.isEmpty()) return "0" to emptyArray()
        where += "source_id IN (${query.sourceIds.joinToString(",") { "?" }})"
        args += query.sourceIds
        // An unknown section adds no kind filter, so every kind is included.
        when (query.section) { "live" -> where += "kind=0"; "series" -> where += "kind=2"; "movies" -> where += "kind=1" }
        if (query.hideAdult) where += "adult=0"
        if (query.group.isNotEmpty()) { where += "group_label=?"; args += query.group }
        if (query.source.isNotEmpty()) { where += "source_id=?"; args += query.source }
        if (query.text.isNotEmpty()) {
            where += "search_title LIKE ? ESCAPE '\\'"
            // Backslash, percent and underscore are escaped so they match literally. For example,
            // "50%_Off" becomes the pattern %50\%\_off%.
            args += "%${searchKey(query.text).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%"
        }
        // A null set applies no favourites filter. An empty set adds 0, which matches nothing.
        query.favorites?.let { ids ->
            if (ids.isEmpty()) where += "0"
            else { where += "identity IN (${ids.joinToString(",") { "?" }})"; args += ids }
        }
        val whereSql = where.joinToString(" AND ")
        // When several sources are searched together, rows are deduplicated by identity and only
        // the lowest `_id` is kept. The inner WHERE appears once, so `args` still line up with its
        // placeholders.
        val collapsed = if (query.sourceIds.size == 1 || query.source.isNotEmpty()) {
            whereSql
        } else {
            "_id IN (SELECT MIN(_id) FROM media WHERE $whereSql GROUP BY identity)"
        }
        return collapsed to args.toTypedArray()
    }

    fun query(query: Query): PagedCatalog = PerfTrace.dbOp(diagnosticsContext, "QUERY") { queryInner(query) }

    private fun queryInner(query: Query): PagedCatalog {
        val started = SystemClock.elapsedRealtime()
        assertOffMainThread()
        val (where, args) = selection(query)
        // The revision is read before the summary queries run and is handed to `put` together with
        // their result.
        val generation = summaries.revision()
        val cached = summaries.get(query)
        val summary = cached ?: run {
            val count = db.rawQuery("SELECT COUNT(*) FROM media WHERE $where", args).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
            val groups = db.rawQuery("SELECT DISTINCT group_label FROM media WHERE $where AND group_label<>'' ORDER BY group_label COLLATE NOCASE", args).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
            Summary(count, groups).also { summaries.put(query, it, generation) }
        }
        // Alphabetical order breaks ties on `_id`, so the page order stays stable for equal
        // titles.
        val catalog = PagedCatalog(this, query, where, args, if (query.alphabetical) "search_title,_id" else "_id", summary.count, summary.groups)
        val afterSummary = SystemClock.elapsedRealtime()
        // Skip the first page read when the result is empty.
        if (summary.count > 0) catalog.loadPage(0)
        Diagnostics.record(
            diagnosticsContext,
            "catalogue_query",
            mapOf(
                "summary_ms" to (afterSummary - started),
                "page_ms" to (SystemClock.elapsedRealtime() - afterSummary),
                "cached" to (cached != null),
                "items" to summary.count
            )
        )
        return catalog
    }

    /**
     * The first [limit] items of one section, for a quick first screen. A null [group] means every
     * category. With [favoritesFirst], items whose identity is in [favoriteKeys] come first; both
     * parts keep catalogue order.
     */
    fun contentByKind(
        section: String,
        group: String?,
        sourceIds: List<String>,
        hideAdult: Boolean,
        favoritesFirst: Boolean = false,
        favoriteKeys: Set<String> = emptySet(),
        limit: Int = PagedCatalog.PAGE
    ): List<MainActivity.Channel> = PerfTrace.dbOp(diagnosticsContext, "CONTENT_BY_KIND") {
        // A null group becomes the empty string, which `selection` treats as no group filter.
        val (where, args) = selection(Query(section, sourceIds, hideAdult, group = group.orEmpty()))
        val favorites = if (favoritesFirst) favoriteKeys.toTypedArray() else emptyArray()
        // The ORDER BY parameters follow the WHERE ones, and page() appends LIMIT and OFFSET.
        val order = if (favorites.isEmpty()) "_id" else "identity IN (${favorites.joinToString(",") { "?" }}) DESC,_id"
        // Starts at offset 0. Favourites sort first because `identity IN (...)` is 1 for them, and
        // DESC puts 1 before 0.
        page(where, args + favorites, order, 0, limit)
    }

    internal fun page(where: String, args: Array<String>, order: String, offset: Int, limit: Int): List<MainActivity.Channel> =
        PerfTrace.dbOp(diagnosticsContext, "PAGE") { pageInner(where, args, order, offset, limit) }

    private fun pageInner(where: String, args: Array<String>, order: String, offset: Int, limit: Int): List<MainActivity.Channel> {
        assertOffMainThread()
        val output = ArrayList<MainActivity.Channel>(limit)
        // LIMIT and OFFSET are appended after the caller's arguments, as the last two
        // placeholders.
        db.rawQuery("SELECT title,url,epg_id,group_label,source_id,kind,series_id,artwork,stream_id,description,year_label,rating,archive_days,adult FROM media WHERE $where ORDER BY $order LIMIT ? OFFSET ?", args + arrayOf(limit.toString(), offset.toString())).use { cursor ->
            while (cursor.moveToNext()) output += channel(cursor)
        }
        return output
    }

    /**
     * Columns are read in SELECT order. `kind` becomes two flags: the sixth argument is true for
     * any nonzero kind, and the seventh only for kind 2.
     */
    private fun channel(cursor: Cursor) = MainActivity.Channel(
        cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5) != 0, cursor.getInt(5) == 2,
        cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getInt(12),
        adult = cursor.getInt(13) != 0
    )

    internal fun position(where: String, args: Array<String>, order: String, identity: String): Int =
        PerfTrace.dbOp(diagnosticsContext, "POSITION") { positionInner(where, args, order, identity) }

    /**
     * Returns the zero-based position of the identity under the given order, or -1 when no
     * matching row has it.
     */
    private fun positionInner(where: String, args: Array<String>, order: String, identity: String): Int {
        if (order == "_id") {
            // Two indexed probes are cheaper than ranking the whole catalogue.
            assertOffMainThread()
            // Example: matching `_id` values 3, 7 and 9, with the identity at 7, give the count 1
            // below.
            val oldest = db.rawQuery(
                "SELECT _id FROM media WHERE $where AND identity=? ORDER BY _id LIMIT 1",
                args + identity
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null } ?: return -1
            return db.rawQuery(
                "SELECT COUNT(*) FROM media WHERE $where AND _id<?",
                args + oldest.toString()
            ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
        }
        // Other orders rank the matching rows in SQL and look up the identity's row number.
        assertOffMainThread()
        // ROW_NUMBER minus 1 makes the result zero-based, which matches the fast path above.
        return db.rawQuery(
            "SELECT pos FROM (SELECT identity,ROW_NUMBER() OVER (ORDER BY $order)-1 AS pos FROM media WHERE $where) WHERE identity=? LIMIT 1",
            args + identity
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else -1 }
    }

    /**
     * Uses only enabled sources whose fingerprints match, then steps through the live list with
     * wraparound. Returns null when the list is empty or the identity is not in it.
     */
    fun adjacent(sources: List<PlaylistSource>, hideAdult: Boolean, identity: String, step: Int): MainActivity.Channel? {
        val catalog = query(Query("live", validSources(sources), hideAdult))
        if (catalog.isEmpty()) return null
        val position = catalog.positionOf(identity)
        if (position < 0) return null
        // Adding the size keeps negative steps in range. For example, position 0, step -1 and size
        // 10 give index 9. This holds for steps no larger than the size.
        return catalog.get((position + step + catalog.size) % catalog.size)
    }

    companion object {
        private const val VERSION = 2
        // Keyed by absolute path so each database file is opened only once.
        private val instances = mutableMapOf<String, CatalogDatabase>()
        // Revision of the stored adult classification.
        private const val PARENTAL_REVISION = "2"
        /**
         * Matches runs of Unicode combining marks, which NFD splits off accented letters.
         */
        private val marks = Regex("\\p{M}+")

        /** Must be called off the main thread; instances are shared per database path. */
        @Synchronized
        fun open(context: Context, prefs: SharedPreferences, name: String = "catalogue-v1.db"): CatalogDatabase {
            // Throws `IllegalStateException` on the main thread, because construction opens the
            // database and may scan it.
            check(Looper.myLooper() != Looper.getMainLooper())
            // Different names that resolve to the same absolute path share one instance. Only the
            // first caller's prefs are used to build it.
            val key = context.getDatabasePath(name).absolutePath
            return instances.getOrPut(key) {
                CatalogDatabase(context.applicationContext, prefs, name)
            }
        }

        /**
         * A stored key is reused. Otherwise 32 random bytes become 64 lowercase hex characters,
         * saved with a synchronous `commit`. If the save fails, `check` throws before any database
         * is created with that key.
         */
        private fun keyFor(prefs: SharedPreferences, fileName: String): String =
            prefs.getString("database_key_$fileName", null) ?: ByteArray(32).also(SecureRandom()::nextBytes)
                .joinToString("") { "%02x".format(it) }
                .let { generated -> check(prefs.edit().putString("database_key_$fileName", generated).commit()); generated }

        /**
         * Decomposes, strips accents and lowercases with the root locale, so "Café" becomes
         * "cafe".
         */
        private fun searchKey(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFD).replace(marks, "").lowercase(Locale.ROOT)

        /**
         * The fields are separated by NUL before SHA-256 hashing, so ("ab","c") and ("a","bc")
         * produce different digests. Any change to these fields makes the stored rows stop
         * matching.
         */
        private fun fingerprint(source: PlaylistSource): String =
            MessageDigest.getInstance("SHA-256").digest("${source.url}\u0000${source.type}\u0000${source.user}\u0000${source.password}\u0000${source.vod}\u0000${source.series}".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
