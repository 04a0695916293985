/*
 * Owns a single process-wide media cache for on-demand playback. It is rebuilt when the requested
 * size changes and torn down by clear. Callers get null when caching is set to 0 or when free
 * space is low.
 */
package com.dalletor.iptv

import android.content.Context
import android.os.StatFs
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.security.MessageDigest

object VodCache {
    private var cache: SimpleCache? = null
    private var configuredBytes = 0L

    @Synchronized
    fun obtain(context: Context, miB: Int): SimpleCache? {
        if (miB == 0) return null
        // For example, 256 MiB becomes 268,435,456 bytes; the 1024L factor keeps the arithmetic in
        // Long.
        val requested = miB * 1024L * 1024
        // Skip caching when less than 64 MiB is free on the cache volume.
        if (StatFs(context.cacheDir.path).availableBytes < 64L * 1024 * 1024) return null
        cache?.takeIf { configuredBytes == requested }?.let { return it }
        // The old instance is released before a new one is opened on the same directory.
        cache?.release()
        cache = null
        cache = SimpleCache(
            File(context.cacheDir, "smartbuffer-vod"),
            LeastRecentlyUsedCacheEvictor(requested),
            StandaloneDatabaseProvider(context.applicationContext)
        )
        configuredBytes = requested
        return cache
    }

    @Synchronized
    fun clear(context: Context) {
        cache?.release()
        cache = null
        SimpleCache.delete(File(context.cacheDir, "smartbuffer-vod"), StandaloneDatabaseProvider(context.applicationContext))
    }

    /**
     * Hex-encodes the SHA-256 of the URI bytes into a 64-character key.
     */
    fun key(uri: String): String = MessageDigest.getInstance("SHA-256")
        .digest(uri.toByteArray()).joinToString("") { "%02x".format(it) }
}
