package com.dalletor.iptv

import android.util.LruCache

/**
 * The 2 MiB limit is in sizeOf units. Two programmes, each with a 10-char title and 20-char
 * description, cost 128 + 2×94 = 316.
 */
internal class GuideCache : LruCache<String, Pair<Long, List<GuideProgramme>>>(2 * 1024 * 1024) {
    // Rough size estimate: fixed overhead per entry plus text length and overhead per programme
    override fun sizeOf(key: String, value: Pair<Long, List<GuideProgramme>>): Int =
        128 + value.second.sumOf { it.title.length + it.description.length + 64 }
}
