/*
 * Keeps decoded resource bitmaps in memory, keyed by resource id, until clear.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal object ClassicArtwork {
    private val bitmaps = LinkedHashMap<Int, Bitmap>()

    fun clear() = bitmaps.clear()

    /**
     * Only the first call's sample size applies; later calls reuse that bitmap.
     */
    fun get(context: Context, resource: Int, sample: Int): Bitmap = bitmaps.getOrPut(resource) {
        BitmapFactory.decodeResource(
            context.resources,
            resource,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }
}
