/*
 * Draws a GlassSprites bitmap into the drawable's bounds using nine-patch-style slicing, so the
 * 14px corners keep their size while the edges and centre stretch. Bounds under 28px in either
 * direction get the whole bitmap scaled instead. Alpha and colour filter go through the one paint,
 * and the outline is a rounded rect with the same 14px radius.
 */
package com.dalletor.iptv

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class GlassSpriteDrawable(private val accent: Int, private val focused: Boolean) : Drawable() {
    /**
     * Bitmap filtering is off, so stretched slices are sampled without smoothing.
     */
    private val paint = Paint().apply { isFilterBitmap = false }
    private val source = Rect()
    private val target = RectF()

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        val bitmap = GlassSprites.get(accent, focused)
        // Below 28px the two fixed 14px corners would meet or overlap, so slicing is skipped.
        if (bounds.width() < 28 || bounds.height() < 28) {
            canvas.drawBitmap(bitmap, null, bounds, paint)
            return
        }
        // Nine-patch style: fixed 14px corners, stretched edges and centre
        val xs = intArrayOf(0, 14, 242, 256)
        // Source rows are 0–14, 14–82 and 82–96 of the 96px-high sprite, and columns are 0–14,
        // 14–242 and 242–256 of its 256px width. For 300x60 bounds, the middle target column spans
        // left+14 to right-14, which is 272px wide.
        val ys = intArrayOf(0, 14, 82, 96)
        val xt = floatArrayOf(bounds.left.toFloat(), bounds.left + 14f, bounds.right - 14f, bounds.right.toFloat())
        val yt = floatArrayOf(bounds.top.toFloat(), bounds.top + 14f, bounds.bottom - 14f, bounds.bottom.toFloat())
        // Nine passes: corners map 14px to 14px, edge slices stretch along one axis and the centre
        // stretches along both.
        for (y in 0..2) {
            for (x in 0..2) {
                source.set(xs[x], ys[y], xs[x + 1], ys[y + 1])
                target.set(xt[x], yt[y], xt[x + 1], yt[y + 1])
                canvas.drawBitmap(bitmap, source, target, paint)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
        invalidateSelf()
    }

    /**
     * Reported opaque, in line with the sprite being painted on black and marked as having no
     * alpha.
     */
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, 14f)
        outline.alpha = 1f
    }
}
