/*
 * Draws a focusable, clickable tile in a fixed design coordinate space that is stretched to the
 * view's real size. The large, sidebar and card flags, checked in that order, pick a layout; with
 * none of them set it draws a row with the icon and two lines of text. onDraw paints the
 * background and border, then the icon through TvIcon.draw and the text through label, and all of
 * these share one Paint.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

internal class TvTile(
    context: Context,
    private val designWidth: Float,
    private val designHeight: Float,
    private val title: String,
    private val subtitle: String,
    private val icon: String,
    private val colors: IntArray?,
    private val sidebar: Boolean = false,
    private val selected: Boolean = false,
    private val large: Boolean = false,
    private val card: Boolean = false,
    private val progress: Float = 0f,
    action: () -> Unit
) : View(context) {
    private var art: Bitmap? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init {
        isFocusable = true; isFocusableInTouchMode = true; isClickable = true
        contentDescription = "$title. $subtitle"
        setOnClickListener { action() }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // onDraw reads isFocused for the background, the border width and the border colour, so
        // without this the highlight would lag until something else invalidated the view.
        invalidate()
    }

    // Draws white text, shrinking the size so it fits maxWidth.
    private fun label(c: Canvas, value: String, x: Float, baseline: Float, size: Float, maxWidth: Float, bold: Boolean, center: Boolean) {
        // Resets the shared paint, which wipes any style or colour left by onDraw, so callers must
        // set the colour again after a label, as the card progress bar does.
        paint.reset(); paint.isAntiAlias = true; paint.color = Color.WHITE
        paint.typeface = if (bold) UiTypeface.bold(context) else UiTypeface.regular(context)
        paint.textSize = size
        var measured = paint.measureText(value)
        // Shrinks once by the ratio: size 25 measuring 300 against a 240 limit becomes 20, and the
        // text is then remeasured so that centring uses the new width.
        if (measured > maxWidth) {
            paint.textSize = paint.textSize * (maxWidth / measured)
            measured = paint.measureText(value)
        }
        c.drawText(value, if (center) x - measured / 2f else x, baseline, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Scales x and y separately, so a view whose aspect differs from designWidth:designHeight
        // stretches the icons and text; the 2-unit inset rect keeps the border stroke inside the
        // view.
        canvas.scale(width.toFloat() / designWidth, height.toFloat() / designHeight)
        val rect = RectF(2f, 2f, designWidth - 2f, designHeight - 2f)
        // A filled background appears only when colors is non-null or the tile is focused;
        // otherwise the tile is transparent.
        if (colors != null || isFocused) {
            paint.shader = null
            paint.color = if (isFocused) 0xFF303030.toInt() else 0xFF151515.toInt()
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(rect, 20f, 20f, paint)
            paint.shader = null
        }
        art?.let { bmp ->
            canvas.save()
            val clip = Path().apply { addRoundRect(rect, 20f, 20f, Path.Direction.CW) }
            canvas.clipPath(clip)
            paint.reset(); paint.isAntiAlias = true; paint.isFilterBitmap = true
            canvas.drawBitmap(bmp, null, rect, paint)
            canvas.restore()
        }
        // Selected tiles also get a border; focus wins with a thicker white stroke, large tiles
        // otherwise take a per-icon colour, and all other tiles share one colour.
        if (colors != null || isFocused || selected) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = if (isFocused) 3.5f else 2f
            paint.color = if (isFocused) Color.WHITE else when {
                large && icon == "movie" -> 0xFF8740CA.toInt()
                large && icon == "series" -> 0xFFD54560.toInt()
                large -> 0xFF38A7DD.toInt()
                else -> 0xFF3A4863.toInt()
            }
            canvas.drawRoundRect(rect, 20f, 20f, paint)
            paint.style = Paint.Style.FILL
        }

        if (large) {
            TvIcon.draw(canvas, icon, designWidth / 2f, 68f, 114f, Color.WHITE)
            label(canvas, title, designWidth / 2f, 156f, 40f, designWidth - 40f, true, true)
            subtitle.lines().take(2).forEachIndexed { i, line ->
                label(canvas, line, designWidth / 2f, 193f + i * 28f, 23f, designWidth - 30f, false, true)
            }
            // Each layout returns early, so each one must restore the save made at the top of
            // onDraw.
            canvas.restore()
            return
        }

        if (sidebar) {
            TvIcon.draw(canvas, icon, 47f, 37f, 42f, Color.WHITE)
            label(canvas, title, 98f, 46f, 27f, designWidth - 112f, true, false)
            canvas.restore()
            return
        }

        if (card) {
            val accent = 0xFF61D3FF.toInt()
            TvIcon.draw(canvas, icon, designWidth / 2f, 47f, 42f, accent)
            label(canvas, title, 20f, 99f, 25f, designWidth - 40f, true, false)
            // Splits on the arrow separator or on newlines and keeps two pieces, on baselines 125
            // and 147; "A → B → C" shows A and B.
            subtitle.split(" → ", "\n").take(2).forEachIndexed { i, line ->
                label(canvas, line, 20f, 125f + i * 22f, 19f, designWidth - 40f, false, false)
            }
            paint.color = 0xFF46546B.toInt()
            canvas.drawRoundRect(RectF(20f, designHeight - 19f, designWidth - 20f, designHeight - 12f), 5f, 5f, paint)
            if (progress > 0f) {
                paint.color = 0xFF16D3F0.toInt()
                // The fill width is the clamped fraction of the track: designWidth 300 with
                // progress 0.5 ends at 150, and progress 1.4 is capped at 280.
                canvas.drawRoundRect(
                    RectF(20f, designHeight - 19f, 20f + (designWidth - 40f) * progress.coerceIn(0f, 1f), designHeight - 12f),
                    5f, 5f, paint
                )
            }
            canvas.restore()
            return
        }

        TvIcon.draw(canvas, icon, 65f, 47f, 47f, Color.WHITE)
        label(canvas, title, 119f, 43f, 25f, designWidth - 130f, true, false)
        label(canvas, subtitle, 119f, 70f, 20f, designWidth - 130f, false, false)
        canvas.restore()
    }
}
