package com.dalletor.iptv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Posters and logos, fetched and decoded off the main thread and kept in a small memory cache.
 * Each view is tagged with its request, so a recycled view never shows an image meant for the row
 * it showed before.
 */
object ArtworkLoader {
    private const val MAX_BYTES = 8L * 1024 * 1024

    /** An eighth of the heap, at most 32 MiB, counted in bitmap bytes. */
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(32L * 1024 * 1024).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }
    // At most four downloads at once, so a fast scroll does not queue dozens of calls.
    private val permits = Semaphore(4)
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS).followSslRedirects(false).build()
    }

    private class Pending(val key: String, var job: Job? = null)

    /**
     * Shows the image at [url] in [view], decoded to about [width] × [height] pixels. A blank or
     * non-web URL leaves the view empty.
     */
    fun load(view: ImageView, url: String, scope: CoroutineScope, width: Int = 160, height: Int = 160) {
        val key = "$width:$height:$url"
        val previous = view.tag as? Pending
        // The same image is already on its way to this view.
        if (previous?.key == key && previous.job?.isActive == true) return
        clear(view)
        cache.get(key)?.let { view.setImageBitmap(it); return }
        if (!ProviderUrls.isWeb(url)) return
        val pending = Pending(key)
        view.tag = pending
        pending.job = scope.launch {
            val bitmap = permits.withPermit {
                withContext(Dispatchers.IO) { runCatching { fetch(url, width, height) }.getOrNull() }
            } ?: return@launch
            cache.put(key, bitmap)
            // The view may have been cleared or rebound while the image loaded.
            if (view.tag === pending) view.setImageBitmap(bitmap)
        }
    }

    /** Cancels the view's pending load and empties it. */
    fun clear(view: ImageView) {
        (view.tag as? Pending)?.job?.cancel()
        view.tag = null
        view.setImageDrawable(null)
    }

    private fun fetch(url: String, width: Int, height: Int): Bitmap? {
        val request = Request.Builder().url(ProviderUrls.web(url)).header("User-Agent", "DalleTorIPTV/0.3.0").build()
        val bytes = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            if (body.contentLength() > MAX_BYTES) return null
            BoundedInputStream(body.byteStream(), MAX_BYTES).use { it.readBytes() }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Halves the size while both sides stay at or above the requested ones. For example, a
        // 1600 × 2400 poster asked at 400 × 600 decodes with inSampleSize 4.
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
