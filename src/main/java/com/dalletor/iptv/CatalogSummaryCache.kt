package com.dalletor.iptv

class CatalogSummaryCache<K : Any, V : Any>(private val capacity: Int = 8) {
    private var revision = 0L
    private val entries = LinkedHashMap<K, V>(capacity, 0.75f, true)

    @Synchronized
    fun revision(): Long = revision

    @Synchronized
    fun get(key: K): V? = entries[key]

    @Synchronized
    fun put(key: K, value: V, expectedRevision: Long) {
        // A value computed before the last invalidation is dropped; never
        // resurrect data for the replaced catalogue.
        if (revision != expectedRevision) return
        entries[key] = value
        // The map is access-ordered, so get() moves a key to the end, and the first key is the
        // least recently used.
        while (entries.size > capacity) entries.remove(entries.keys.first())
    }

    @Synchronized
    fun invalidate() {
        revision += 1
        entries.clear()
    }
}
