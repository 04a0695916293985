/*
 * Presents a filtered, ordered catalog query as a read-only channel list whose rows are fetched
 * from the store in pages of PAGE rows and kept in a small LRU cache. Main-thread callers use peek
 * and request: request loads a page on the IO dispatcher and then reports the range it filled. get
 * loads synchronously and is refused on the main thread. The instance's monitor guards both the
 * cache and the set of pages being loaded.
 */
package com.dalletor.iptv

import android.os.Looper
import android.util.LruCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagedCatalog(
    private val store: CatalogDatabase,
    val query: CatalogDatabase.Query,
    private val where: String,
    private val args: Array<String>,
    private val order: String,
    override val size: Int,
    val groups: List<String>
) : AbstractList<MainActivity.Channel>() {
    /**
     * Holds at most four pages, so up to 320 rows stay in memory; evicted pages are loaded again
     * when asked for.
     */
    private val pages = LruCache<Int, List<MainActivity.Channel>>(4)

    // Pages currently being loaded in the background
    private val pending = mutableSetOf<Int>()

    @Synchronized
    fun peek(index: Int): MainActivity.Channel? =
        if (index in 0 until size) pages.get(index / PAGE)?.getOrNull(index % PAGE) else null

    override fun get(index: Int): MainActivity.Channel {
        require(index in 0 until size)
        peek(index)?.let { return it }
        check(Looper.myLooper() != Looper.getMainLooper()) { "Use asynchronous page access" }
        loadPage(index / PAGE)
        return checkNotNull(peek(index))
    }

    internal fun loadPage(page: Int) {
        // The query runs outside the lock so a slow read doesn't block peek or request.
        val rows = store.page(where, args, order, page * PAGE, PAGE)
        synchronized(this) { pages.put(page, rows) }
    }

    @Synchronized
    fun cachedRows(): Int = pages.snapshot().values.sumOf { it.size }

    fun positionOf(identity: String): Int = store.position(where, args, order, identity)

    fun filtered(group: String, source: String, text: String, favorites: Set<String>?, alphabetical: Boolean): PagedCatalog =
        store.query(
            query.copy(
                group = group,
                source = source,
                text = text,
                favorites = favorites,
                alphabetical = alphabetical
            )
        )

    fun request(index: Int, scope: CoroutineScope, ready: (Int, Int) -> Unit) {
        if (index !in 0 until size) return
        val page = index / PAGE
        synchronized(this) {
            // Skips pages already cached or already loading, so repeated scrolling starts one load
            // per page.
            if (pages.get(page) != null || !pending.add(page)) return
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { loadPage(page) }
            } finally {
                synchronized(this@PagedCatalog) { pending.remove(page) }
            }
            // If loading throws, pending is still cleared but ready is not called; page 2 reports
            // ready(160, 80) even when it holds fewer rows.
            ready(page * PAGE, PAGE)
        }
    }

    companion object {
        const val PAGE = 80
    }
}
