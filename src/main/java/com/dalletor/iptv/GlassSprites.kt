/*
 * Builds and caches the 256x96 sprite bitmaps that GlassSpriteDrawable slices: a black fill with a
 * diagonal gradient rounded rect and a focus-dependent stroke on top. The cache key includes the
 * current palette name, so changing the palette produces new bitmaps rather than reusing old ones.
 */
package com.dalletor.iptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.LruCache

object GlassSprites {
    /**
     * The budget is 512 KiB measured by allocationByteCount. Each ARGB_8888 sprite takes 256*96*4
     * = 98,304 bytes, so five fit before eviction.
     */
    private val cache = object : LruCache<String, Bitmap>(512 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    fun get(accent: Int, focused: Boolean): Bitmap {
        val palette = VisualStyle.palette
        val key = "$accent:$focused:${palette.name}"
        cache[key]?.let { return it }
        val bitmap = Bitmap.createBitmap(256, 96, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        // Focused sprites start from the palette's focus colour. Otherwise the accent is used only
        // under DesignPalette.ORIGINAL, and the panel colour is used for every other palette.
        val start = if (focused) palette.focused else if (palette == DesignPalette.ORIGINAL) accent else palette.panel
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, palette.end)).apply {
            cornerRadius = 14f
            // Focused sprites get a 3px white stroke; unfocused ones get a 1px dark stroke.
            setStroke(if (focused) 3 else 1, if (focused) 0xffffffff.toInt() else 0xff29405e.toInt())
            setBounds(0, 0, 256, 96)
            draw(canvas)
        }
        bitmap.setHasAlpha(false)
        cache.put(key, bitmap)
        return bitmap
    }
}
