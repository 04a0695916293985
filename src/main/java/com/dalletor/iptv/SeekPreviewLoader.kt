package com.dalletor.iptv

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The scrub thumbnail: the frame nearest a position, read with MediaMetadataRetriever. Web streams
 * are read only when the user allowed network previews; local files and documents always are.
 */
object SeekPreviewLoader {
    suspend fun frame(context: Context, url: String, positionMs: Long, allowNetwork: Boolean): Bitmap? {
        val scheme = Uri.parse(url).scheme?.lowercase()
        val local = scheme == "content" || scheme == "file"
        if (!local && !(allowNetwork && ProviderUrls.isWeb(url))) return null
        return withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                if (local) retriever.setDataSource(context, Uri.parse(url))
                else retriever.setDataSource(url, mapOf("User-Agent" to "DalleTorIPTV/0.3.0"))
                val micros = positionMs.coerceAtLeast(0L) * 1_000
                // 320 × 180 fills the 256 × 144 dp preview at common TV densities without decoding
                // the full frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(micros, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 180)
                } else retriever.getFrameAtTime(micros, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } catch (_: Exception) {
                null
            } finally {
                runCatching { retriever.release() }
            }
        }
    }
}
