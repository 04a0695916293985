/*
 * Draws one channel's guide row. bind() stores the channel, its number, a time window and the
 * programmes that overlap it, and selects the one airing now. move() steps that selection, and
 * onDraw maps programme times linearly onto the width to the right of a 210dp label column.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

/**
 * Single horizontal timeline row: channel label on the left, programme blocks along the time axis.
 */
class GuideRow(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var channel: MainActivity.Channel? = null
    private var number = 0
    private var data: List<GuideProgramme> = emptyList()
    /**
     * Start of the visible window in epoch milliseconds.
     */
    private var start = 0L
    /**
     * Window length in milliseconds. It starts at 1 so the divisions in onDraw never divide by
     * zero.
     */
    private var duration = 1L
    private var index = 0
    private val density = resources.displayMetrics.density
    /**
     * Controls whether the selected block is highlighted. Setting it does not call invalidate().
     */
    var focused = false

    fun selected(): GuideProgramme? = data.getOrNull(index)

    fun bind(ch: MainActivity.Channel, n: Int, programmes: List<GuideProgramme>, window: Long, length: Long) {
        channel = ch; number = n; start = window; duration = length
        // Keeps only programmes that overlap the window [window, window+length), including ones
        // cut off at either edge.
        data = programmes.filter { it.end > window && it.start < window + length }
        // indexOfFirst gives -1 when nothing is airing, which becomes 0, the first overlapping
        // programme.
        index = data.indexOfFirst { it.isNow() }.coerceAtLeast(0)
        invalidate()
    }

    /**
     * At either end of the list this returns false and leaves the selection unchanged.
     */
    fun move(step: Int): Boolean {
        val next = index + step
        if (next !in data.indices) return false
        index = next
        invalidate()
        return true
    }

    private fun label(canvas: Canvas, text: String, x: Float, y: Float, width: Float, size: Float, color: Int = 0xffffffff.toInt(), bold: Boolean = false) {
        // Labels narrower than 8px are skipped entirely.
        if (width < 8f) return
        paint.color = color
        paint.textSize = size * density
        paint.typeface = if (bold) UiTypeface.bold(context) else UiTypeface.regular(context)
        canvas.drawText(TextUtils.ellipsize(text, TextPaint(paint), width, TextUtils.TruncateAt.END).toString(), x, y, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ch = channel ?: return
        val labelWidth = 210 * density
        // The timeline takes whatever width is left after the label column.
        val timelineWidth = width - labelWidth
        val h = height.toFloat()

        label(canvas, number.toString(), 10 * density, h / 2 + 5 * density, 32 * density, 11f, TvUi.MUTED, false)
        label(canvas, ch.name, 84 * density, h / 2 + 5 * density, labelWidth - 96 * density, 12f, 0xffffffff.toInt(), true)

        paint.color = 0xff263650.toInt()
        canvas.drawLine(labelWidth, 0f, labelWidth, h, paint)

        if (data.isEmpty()) {
            label(canvas, context.getString(R.string.guide_no_data), labelWidth + 12 * density, h / 2 + 5 * density, timelineWidth - 24 * density, 12f, TvUi.MUTED, false)
        }

        data.forEachIndexed { itemIndex, programme ->
            val left = labelWidth + (((programme.start - start).toDouble() / duration) * timelineWidth).toFloat().coerceIn(0f, timelineWidth)
            val right = labelWidth + (((programme.end - start).toDouble() / duration) * timelineWidth).toFloat().coerceIn(0f, timelineWidth)
            // Blocks clamped to zero width, which lie wholly outside the window, are skipped.
            if (right <= left) return@forEachIndexed
            val rect = RectF(left + 2 * density, 3 * density, right - 2 * density, h - 3 * density)
            // The focused selection wins over the live programme, which wins over the default
            // fill.
            paint.color = when {
                focused && itemIndex == index -> 0xff18557a.toInt()
                programme.isNow() -> 0xff162e4a.toInt()
                else -> 0xff101e34.toInt()
            }
            canvas.drawRoundRect(rect, 5 * density, 5 * density, paint)
            if (focused && itemIndex == index) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2 * density
                paint.color = TvUi.CYAN
                canvas.drawRoundRect(rect, 5 * density, 5 * density, paint)
                // The shared paint goes back to FILL so later blocks and lines are filled, not
                // outlined.
                paint.style = Paint.Style.FILL
            }
            label(canvas, programme.title, left + 10 * density, h / 2 + 5 * density, right - left - 20 * density, 12f, 0xffffffff.toInt(), false)
        }

        val now = System.currentTimeMillis()
        // The current-time marker is drawn only while now lies inside the window.
        if (now in start..(start + duration)) {
            val x = labelWidth + ((now - start).toDouble() / duration * timelineWidth).toFloat()
            paint.color = 0xff34d8ff.toInt()
            paint.strokeWidth = 2 * density
            canvas.drawLine(x, 0f, x, h, paint)
        }
    }
}
