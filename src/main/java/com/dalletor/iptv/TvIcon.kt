/*
 * Draws small line-art icons, chosen by a string kind, onto any Canvas at a given centre and size.
 * Each shape is laid out in a 48 by 48 design box that draw maps onto the target square. It builds
 * the shapes with the polyline and roundRect helpers or with direct canvas calls, then restores
 * the canvas so the caller's transform is unchanged. A fresh Paint is made on every call, so icons
 * share no state.
 */
package com.dalletor.iptv

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal object TvIcon {
    fun draw(canvas: Canvas, kind: String, cx: Float, cy: Float, size: Float, color: Int) {
        canvas.save()
        // Moves the box's origin so that its centre lands on (cx, cy); size 42 at (47, 37) starts
        // the box at (26, 16).
        canvas.translate(cx - size / 2f, cy - size / 2f)
        // Every coordinate below is in 0..48 units, and the stroke width scales with it, so 3.2 at
        // size 42 draws about 2.8 px and 2.6 at size 114 about 6.2 px.
        canvas.scale(size / 48f, size / 48f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = if (size >= 100f) 2.6f else 3.2f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        when (kind) {
            "home" -> {
                polyline(canvas, paint, 4f, 22f, 24f, 5f, 44f, 22f)
                polyline(canvas, paint, 10f, 20f, 10f, 43f, 20f, 43f, 20f, 29f, 29f, 29f, 29f, 43f, 38f, 43f, 38f, 20f)
            }
            "live" -> {
                roundRect(canvas, paint, 4f, 13f, 44f, 41f, 3f)
                polyline(canvas, paint, 16f, 4f, 24f, 12f, 33f, 4f)
                // The style switches to FILL only after the outline is stroked, which keeps the
                // frame hollow while the play triangle is solid; the wifi and epg branches use the
                // same order.
                paint.style = Paint.Style.FILL
                val play = Path().apply { moveTo(20f, 21f); lineTo(31f, 27f); lineTo(20f, 34f); close() }
                canvas.drawPath(play, paint)
            }
            "movie" -> {
                roundRect(canvas, paint, 5f, 18f, 44f, 43f, 3f)
                polyline(canvas, paint, 5f, 17f, 3f, 7f, 40f, 2f, 44f, 12f, 5f, 17f)
                polyline(canvas, paint, 13f, 6f, 19f, 14f); polyline(canvas, paint, 27f, 4f, 33f, 12f)
                polyline(canvas, paint, 20f, 25f, 31f, 30f, 20f, 36f, 20f, 25f)
            }
            "series" -> {
                roundRect(canvas, paint, 4f, 6f, 44f, 42f, 3f)
                polyline(canvas, paint, 14f, 6f, 14f, 42f); polyline(canvas, paint, 4f, 17f, 14f, 17f)
                polyline(canvas, paint, 4f, 31f, 14f, 31f)
                polyline(canvas, paint, 23f, 16f, 35f, 24f, 23f, 33f, 23f, 16f)
            }
            "wifi" -> {
                // Start angles run clockwise from three o'clock, so 222 + 96/2 and 225 + 90/2 both
                // centre the arcs on 270 degrees, and the bands open upward above the dot at (24,
                // 39).
                canvas.drawArc(RectF(2f, 6f, 46f, 46f), 222f, 96f, false, paint)
                canvas.drawArc(RectF(10f, 16f, 38f, 44f), 225f, 90f, false, paint)
                canvas.drawArc(RectF(18f, 26f, 30f, 38f), 225f, 90f, false, paint)
                paint.style = Paint.Style.FILL; canvas.drawCircle(24f, 39f, 3f, paint)
            }
            "epg" -> {
                roundRect(canvas, paint, 4f, 9f, 44f, 43f, 3f)
                polyline(canvas, paint, 4f, 19f, 44f, 19f)
                polyline(canvas, paint, 14f, 4f, 14f, 14f); polyline(canvas, paint, 34f, 4f, 34f, 14f)
                paint.style = Paint.Style.FILL
                listOf(12f, 23f, 34f).forEach { x -> listOf(26f, 35f).forEach { y -> canvas.drawRoundRect(RectF(x - 2f, y - 2f, x + 2f, y + 2f), 1f, 1f, paint) } }
            }
            "catchup" -> {
                canvas.drawArc(RectF(5f, 5f, 44f, 44f), 205f, 310f, false, paint)
                polyline(canvas, paint, 4f, 11f, 5f, 23f, 16f, 20f)
                polyline(canvas, paint, 25f, 13f, 25f, 26f, 34f, 32f)
            }
            "favorite" -> {
                // Five-pointed star: alternating outer and inner radius.
                val star = Path(); for (i in 0 until 10) {
                    // Starts at the top (-90 degrees) and steps 36 degrees; i = 1 lands at -54
                    // degrees with radius 10, near (29.9, 15.9).
                    val angle = -PI / 2 + i * PI / 5
                    val radius = if (i % 2 == 0) 22f else 10f
                    val x = 24f + cos(angle).toFloat() * radius
                    val y = 24f + sin(angle).toFloat() * radius
                    if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
                }
                star.close(); canvas.drawPath(star, paint)
            }
            "account" -> { canvas.drawCircle(21f, 13f, 8f, paint); canvas.drawArc(RectF(6f, 26f, 36f, 49f), 180f, 180f, false, paint); polyline(canvas, paint, 6f, 38f, 6f, 43f, 29f, 43f); canvas.drawCircle(38f, 37f, 6f, paint); polyline(canvas, paint, 43f, 41f, 47f, 45f) }
            // Any other kind: gear outline with eight teeth and a hub.
            else -> { val gear = Path(); for (i in 0 until 32) { val angle = -PI / 2 + i * PI / 16; val radius = if (i % 4 == 0 || i % 4 == 3) 22f else 17f; val x = 24f + cos(angle).toFloat() * radius; val y = 24f + sin(angle).toFloat() * radius; if (i == 0) gear.moveTo(x, y) else gear.lineTo(x, y) }; gear.close(); canvas.drawPath(gear, paint); canvas.drawCircle(24f, 24f, 8f, paint) }
        }
        // Pairs with the save at the top so that the translate and scale do not leak into the
        // caller's later drawing.
        canvas.restore()
    }
    /**
     * Reads values as x, y pairs, so it needs an even count of at least two; the path is left
     * open, which is why closed outlines repeat their first point.
     */
    private fun polyline(canvas: Canvas, paint: Paint, vararg values: Float) { val p = Path(); p.moveTo(values[0], values[1]); var i = 2; while (i < values.size) { p.lineTo(values[i], values[i + 1]); i += 2 }; canvas.drawPath(p, paint) }
    private fun roundRect(canvas: Canvas, paint: Paint, l: Float, t: Float, r: Float, b: Float, radius: Float) = canvas.drawRoundRect(RectF(l, t, r, b), radius, radius, paint)
}
