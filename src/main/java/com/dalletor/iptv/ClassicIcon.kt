/*
 * Draws a small set of line icons, chosen by a kind string, onto a canvas at a given centre and
 * size. Each shape is laid out in a 48-by-48 unit space. draw moves the canvas to the icon's
 * top-left corner and scales it by size/48, so every coordinate in the when branches is in those
 * units. One paint is built per call and shared by the branch's strokes. Some branches switch it
 * to fill for a last solid part. The two private Canvas extensions draw paths and rounded
 * rectangles under that same transform.
 */
package com.dalletor.iptv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

internal object ClassicIcon {
    fun draw(
        canvas: Canvas,
        kind: String,
        cx: Float,
        cy: Float,
        size: Float,
        color: Int
    ) {
        // save is paired with the restore at the end, so the translate and scale below are undone
        // and do not leak into the caller's later drawing.
        canvas.save()
        val half = size / 2f
        canvas.translate(cx - half, cy - half)
        // Example: size 114 gives scale 2.375, so the unit point (24, 24) lands at (57, 57) after
        // the translate.
        val scale = size / 48f
        canvas.scale(scale, scale)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.style = Paint.Style.STROKE
            // The width is in 48-unit space, so it is scaled too: 2.6 at size 114 is about 6.2 px,
            // while 3.2 at size 42 is about 2.8 px. Large icons get a relatively thinner line.
            strokeWidth = if (size >= 100f) 2.6f else 3.2f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // The vertical gradient runs over unit y 0 to 48, so only large white icons fade from
            // white at the top to the second color at the bottom. The shader replaces the plain
            // color for every stroke and fill that follows.
            if (size >= 100f && color == Color.WHITE) {
                shader = LinearGradient(
                    0f,
                    0f,
                    0f,
                    48f,
                    Color.WHITE,
                    0xffcbd3e5.toInt(),
                    Shader.TileMode.CLAMP
                )
            }
        }

        // Any kind not matched below, including an empty string, falls through to the else branch.
        when (kind) {
            "home" -> {
                canvas.polyline(paint, 4f, 22f, 24f, 5f, 44f, 22f)
                canvas.polyline(
                    paint,
                    10f,
                    20f,
                    10f,
                    43f,
                    20f,
                    43f,
                    20f,
                    29f,
                    29f,
                    29f,
                    29f,
                    43f,
                    38f,
                    43f,
                    38f,
                    20f
                )
            }
            "live" -> {
                canvas.roundRect(paint, 4f, 13f, 44f, 41f)
                canvas.polyline(paint, 16f, 4f, 24f, 12f, 33f, 4f)
                // The style change applies only to the rest of this branch, because the paint is
                // created fresh on every call.
                paint.style = Paint.Style.FILL
                canvas.drawPath(
                    Path().apply {
                        moveTo(20f, 21f)
                        lineTo(31f, 27f)
                        lineTo(20f, 34f)
                        close()
                    },
                    paint
                )
            }
            "wifi" -> {
                // Arcs start near 225° and sweep about 90° clockwise, so each one is centred on
                // straight up (270°). The three boxes shrink towards a shared centre line at x 24.
                canvas.drawArc(RectF(2f, 6f, 46f, 46f), 222f, 96f, false, paint)
                canvas.drawArc(RectF(10f, 16f, 38f, 44f), 225f, 90f, false, paint)
                canvas.drawArc(RectF(18f, 26f, 30f, 38f), 225f, 90f, false, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(24f, 39f, 3f, paint)
            }
            "movie" -> {
                canvas.roundRect(paint, 5f, 18f, 44f, 43f)
                canvas.polyline(paint, 5f, 17f, 3f, 7f, 40f, 2f, 44f, 12f, 5f, 17f)
                canvas.polyline(paint, 13f, 6f, 19f, 14f)
                canvas.polyline(paint, 27f, 4f, 33f, 12f)
                canvas.polyline(paint, 20f, 25f, 31f, 30f, 20f, 36f, 20f, 25f)
            }
            "series" -> {
                canvas.roundRect(paint, 4f, 6f, 44f, 42f)
                canvas.polyline(paint, 14f, 6f, 14f, 42f)
                canvas.polyline(paint, 4f, 17f, 14f, 17f)
                canvas.polyline(paint, 4f, 31f, 14f, 31f)
                canvas.polyline(paint, 23f, 16f, 35f, 24f, 23f, 33f, 23f, 16f)
            }
            "epg" -> {
                canvas.roundRect(paint, 4f, 9f, 44f, 43f)
                canvas.polyline(paint, 4f, 19f, 44f, 19f)
                canvas.polyline(paint, 14f, 4f, 14f, 14f)
                canvas.polyline(paint, 34f, 4f, 34f, 14f)
                paint.style = Paint.Style.FILL
                // Three columns by two rows gives six filled 4-by-4 unit squares, each centred on
                // an (x, y) pair.
                for (x in listOf(12f, 23f, 34f)) {
                    for (y in listOf(26f, 35f)) {
                        canvas.drawRoundRect(
                            RectF(
                                x - 2f,
                                y - 2f,
                                x + 2f,
                                y + 2f
                            ),
                            1f,
                            1f,
                            paint
                        )
                    }
                }
            }
            "favorite" -> {
                val path = Path()
                for (index in 0 until 10) {
                    // Ten points are spaced 36° apart, starting at -90°, which is straight up in
                    // canvas coordinates where y grows downward.
                    val angle = Math.PI * index / 5.0 - Math.PI / 2.0
                    // Even indices are outer tips and odd ones inner notches. Index 0 gives (24,
                    // 2), the top tip, and index 1 sits 10 units out at -54°.
                    val radius = if (index % 2 == 0) 22f else 10f
                    val x = 24f + kotlin.math.cos(angle).toFloat() * radius
                    val y = 24f + kotlin.math.sin(angle).toFloat() * radius
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                canvas.drawPath(path, paint)
            }
            "account" -> {
                canvas.drawCircle(21f, 13f, 8f, paint)
                canvas.drawArc(RectF(6f, 26f, 36f, 49f), 180f, 180f, false, paint)
                canvas.polyline(paint, 6f, 38f, 6f, 43f, 29f, 43f)
                canvas.drawCircle(38f, 37f, 6f, paint)
                canvas.polyline(paint, 43f, 41f, 47f, 45f)
            }
            "catchup" -> {
                canvas.drawArc(RectF(5f, 5f, 44f, 44f), 205f, 310f, false, paint)
                canvas.polyline(paint, 4f, 11f, 5f, 23f, 16f, 20f)
                canvas.polyline(paint, 25f, 13f, 25f, 26f, 34f, 32f)
            }
            else -> {
                val path = Path()
                // Thirty-two points are spaced 11.25° apart. The radius pattern 22, 17, 17, 22
                // repeats every four points, which gives eight outer flats and eight inner
                // valleys.
                for (index in 0 until 32) {
                    val angle = Math.PI * index / 16.0 - Math.PI / 2.0
                    val radius = when (index % 4) {
                        0, 3 -> 22f
                        else -> 17f
                    }
                    val x = 24f + kotlin.math.cos(angle).toFloat() * radius
                    val y = 24f + kotlin.math.sin(angle).toFloat() * radius
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                canvas.drawPath(path, paint)
                // The inner ring is drawn as a separate stroked circle, not as part of the outline
                // path.
                canvas.drawCircle(24f, 24f, 8f, paint)
            }
        }
        canvas.restore()
    }

    /**
     * Takes x, y pairs in order and joins them with straight segments. The list is expected to
     * hold an even number of values, at least two. Repeating the first point at the end closes a
     * shape visually, without Path.close.
     */
    private fun Canvas.polyline(paint: Paint, vararg values: Float) {
        val path = Path()
        path.moveTo(values[0], values[1])
        var index = 2
        while (index < values.size) {
            path.lineTo(values[index], values[index + 1])
            index += 2
        }
        drawPath(path, paint)
    }

    /**
     * The default corner radius of 3 is in icon units and is scaled along with the rest of the
     * icon.
     */
    private fun Canvas.roundRect(
        paint: Paint,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float = 3f
    ) {
        drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
    }
}
