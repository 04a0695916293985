/*
 * Decodes each drawable resource once, downsampled, and caches it by resource id.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal object DashboardArtwork {
    private val bitmaps = mutableMapOf<Int, Bitmap>()

    fun get(context: Context, resource: Int, sample: Int): Bitmap {
        // Only the first call's sample applies; later samples are ignored.
        return bitmaps.getOrPut(resource) {
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeResource(context.resources, resource, options)
        }
    }
}
