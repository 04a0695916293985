/*
 * A focusable, clickable view that paints one dashboard tile entirely in onDraw. Every coordinate
 * is in a designWidth-by-designHeight space that onDraw scales to the view's real size, so the
 * layout numbers stay fixed whatever size the tile is. Drawing runs in layers: a gradient
 * background, optional clipped artwork for large tiles, a border, then one of four content layouts
 * chosen by large, sidebar and card, in that priority. One Paint is reused across the layers and
 * reset by label, so each layer sets the paint state it needs.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

internal class ClassicTile(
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
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Artwork is loaded once, when the view is built, and only for large tiles. Any icon other
     * than movie or series uses the live picture.
     */
    private val art: Bitmap? = if (large) {
        val resource = when (icon) {
            "movie" -> R.drawable.tile_movies
            "series" -> R.drawable.tile_series
            else -> R.drawable.tile_live
        }
        ClassicArtwork.get(context, resource, 2)
    } else {
        null
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        // Screen readers get the title and subtitle joined as two sentences.
        contentDescription = "$title. $subtitle"
        setOnClickListener { action() }
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        (parent as? ClassicDashboardView)?.refreshArtwork()
        invalidate()
    }

    private fun label(
        c: Canvas,
        value: String,
        x: Float,
        baseline: Float,
        size: Float,
        maxWidth: Float,
        bold: Boolean = false,
        center: Boolean = false
    ) {
        // Resetting clears any shader, style or filter left by the onDraw layers. It also leaves
        // the paint in fill style, which the card progress bars rely on.
        paint.reset()
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.typeface = if (bold) UiTypeface.bold(context) else UiTypeface.regular(context)
        paint.textSize = size
        val measured = paint.measureText(value)
        // The text shrinks in proportion when too wide: a 300-unit string with maxWidth 200 goes
        // from size 40 to about 26.7. The centred position is measured again after the shrink.
        if (measured > maxWidth) paint.textSize *= maxWidth / measured
        c.drawText(value, if (center) x - paint.measureText(value) / 2 else x, baseline, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Example: a design size of 300 by 220 drawn in a 600-by-440 view scales by 2 on both
        // axes. Differing ratios stretch the tile unevenly.
        canvas.scale(width / designWidth, height / designHeight)
        // The 2-unit inset keeps the thickest border, 3.5 wide and centred on the edge so 1.75
        // outside, inside the view.
        val bounds = RectF(2f, 2f, designWidth - 2f, designHeight - 2f)

        if (colors != null || isFocused) {
            val base = when {
                // A focused sidebar tile always uses this fixed pair and ignores colors. Other
                // focused tiles without colors fall back to the default pair on the next line.
                isFocused && sidebar -> intArrayOf(0xff00acff.toInt(), 0xff0062dd.toInt())
                else -> colors ?: intArrayOf(0xff173a62.toInt(), 0xff0a203d.toInt())
            }
            val gradient = VisualStyle.palette.stops(icon, base, large, sidebar)
            // Passing null positions spaces the palette's stops evenly along the diagonal from the
            // top-left to the bottom-right corner.
            paint.shader = LinearGradient(
                0f,
                0f,
                designWidth,
                designHeight,
                gradient,
                null,
                Shader.TileMode.CLAMP
            )
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(bounds, 20f, 20f, paint)
            // The shader is cleared so the later border stroke uses its plain color.
            paint.shader = null
        }

        art?.let { bitmap ->
            canvas.save()
            // Clipping to the same 20-unit rounded rectangle keeps the bitmap inside the tile's
            // corners. The restore below removes the clip before the border is drawn.
            canvas.clipPath(
                Path().apply {
                    addRoundRect(bounds, 20f, 20f, Path.Direction.CW)
                }
            )
            paint.reset()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.colorFilter = VisualStyle.palette.artFilter(icon)
            canvas.drawBitmap(bitmap, null, bounds, paint)
            paint.colorFilter = null
            canvas.restore()
        }

        if (colors != null || isFocused || selected) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = if (isFocused) 3.5f else 2f
            // Focus wins, then a non-original palette's accent, then a color per icon for large
            // tiles, then the default edge color.
            paint.color = when {
                isFocused -> TvUi.CYAN
                VisualStyle.palette != DesignPalette.ORIGINAL -> VisualStyle.palette.accent
                large -> when (icon) {
                    "movie" -> 0xff8740ca.toInt()
                    "series" -> 0xffd54560.toInt()
                    else -> 0xff38a7dd.toInt()
                }
                else -> 0xff3a4863.toInt()
            }
            canvas.drawRoundRect(bounds, 20f, 20f, paint)
            paint.style = Paint.Style.FILL
        }

        if (large) {
            ClassicIcon.draw(canvas, icon, designWidth / 2, 68f, 114f, Color.WHITE)
            label(
                canvas,
                title,
                designWidth / 2,
                156f,
                40f,
                designWidth - 40f,
                bold = true,
                center = true
            )
            // Only the first two subtitle lines are drawn, with baselines at 193 and 221.
            subtitle.lines().take(2).forEachIndexed { index, line ->
                label(
                    canvas,
                    line,
                    designWidth / 2,
                    193f + index * 28f,
                    23f,
                    designWidth - 30f,
                    center = true
                )
            }
        } else if (sidebar) {
            ClassicIcon.draw(canvas, icon, 47f, 37f, 42f, Color.WHITE)
            label(canvas, title, 98f, 46f, 27f, designWidth - 112f, bold = true)
        } else if (card) {
            ClassicIcon.draw(canvas, icon, designWidth / 2f, 47f, 42f, 0xff61d3ff.toInt())
            label(canvas, title, 20f, 99f, 25f, designWidth - 40f, bold = true)
            // The subtitle is split on an arrow separator or on newlines, and the first two pieces
            // take the two text rows.
            subtitle.split(" → ", "\n").take(2).forEachIndexed { index, line ->
                label(canvas, line, 20f, 125f + index * 22f, 19f, designWidth - 40f)
            }
            paint.color = 0xff46546b.toInt()
            // A 7-unit-high track runs from x 20 to designWidth - 20, sitting 12 to 19 units above
            // the bottom edge.
            canvas.drawRoundRect(
                RectF(20f, designHeight - 19f, designWidth - 20f, designHeight - 12f),
                5f,
                5f,
                paint
            )
            if (progress > 0f) {
                paint.color = 0xff16d3f0.toInt()
                canvas.drawRoundRect(
                    RectF(
                        20f,
                        designHeight - 19f,
                        20f + (designWidth - 40f) * progress.coerceIn(0f, 1f),
                        designHeight - 12f
                    ),
                    5f,
                    5f,
                    paint
                )
            }
        } else {
            ClassicIcon.draw(canvas, icon, 65f, 47f, 47f, Color.WHITE)
            label(canvas, title, 119f, 43f, 25f, designWidth - 130f, bold = true)
            label(canvas, subtitle, 119f, 70f, 20f, designWidth - 130f)
        }
        canvas.restore()
    }

}
