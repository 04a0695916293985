/*
 * Supplies the colors and artwork tints for each visual palette. stops picks a two-color gradient
 * for a tile, and artFilter builds a hue-rotating color filter for tile artwork, caching one per
 * icon. ORIGINAL returns the caller's base stops unchanged and no filter. The other palettes use
 * their own fields for small tiles and fixed per-icon pairs for large ones. stored turns a saved
 * name back into an entry.
 */
package com.dalletor.iptv

import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import kotlin.math.cos
import kotlin.math.sin

enum class DesignPalette(
    val accent: Int,
    val panel: Int,
    val focused: Int,
    val end: Int
) {
    ORIGINAL(0xFF45CEFF.toInt(), 0xFF101E37.toInt(), 0xFF164D78.toInt(), 0xFF081227.toInt()),
    OCEAN(0xFF54E6D5.toInt(), 0xFF103339.toInt(), 0xFF076B74.toInt(), 0xFF061C2C.toInt()),
    AMETHYST(0xFFD0A0FF.toInt(), 0xFF2D193E.toInt(), 0xFF673082.toInt(), 0xFF170C2A.toInt());

    /**
     * Cache keyed by icon string. Because each enum constant is a singleton, a filter built once
     * is reused for as long as the process lives.
     */
    private val filters = mutableMapOf<String, ColorFilter>()
    /**
     * Always returns two colors. Small tiles take them from the entry's fields: OCEAN with
     * sidebar=true gives [focused, panel], and with sidebar=false gives [panel, end]. For large
     * tiles the outer else covers only AMETHYST, since ORIGINAL has already returned, and any
     * unrecognized icon takes the last pair.
     */
    fun stops(icon: String, base: IntArray, large: Boolean, sidebar: Boolean) =
        if (this == ORIGINAL) base else if (!large) intArrayOf(
            if (sidebar) focused else panel,
            if (sidebar) panel else end
        )
        else when (this) {
            OCEAN -> when (icon) {
                "movie" -> intArrayOf(0xFF006CAA.toInt(), 0xFF052348.toInt())
                "series" -> intArrayOf(0xFF007C73.toInt(), 0xFF032E38.toInt())
                else -> intArrayOf(0xFF008D9C.toInt(), 0xFF05384D.toInt())
            }
            else -> when (icon) {
                "movie" -> intArrayOf(0xFF9221B3.toInt(), 0xFF350B50.toInt())
                "series" -> intArrayOf(0xFFB52B78.toInt(), 0xFF420D35.toInt())
                else -> intArrayOf(0xFF7834C7.toInt(), 0xFF230C55.toInt())
            }
        }
    // Hue rotation of the artwork, cached per icon.
    fun artFilter(icon: String) = if (this == ORIGINAL) null else filters.getOrPut(icon) {
        val degrees = when (this) {
            OCEAN -> when (icon) { "movie" -> -65f; "series" -> 175f; else -> -25f }
            else -> when (icon) { "movie" -> 45f; "series" -> -15f; else -> 65f }
        }
        val radians = Math.toRadians(degrees.toDouble())
        val cosine = cos(radians).toFloat()
        val sine = sin(radians).toFloat()
        // The first three rows compute R, G and B from the input RGB, and the alpha row passes
        // alpha through. At 0° (cos=1, sin=0) the first row becomes 0.213+0.787=1, 0.715-0.715=0,
        // 0.072-0.072=0, so the matrix reduces to the identity.
        ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
            0.213f + 0.787f * cosine - 0.213f * sine, 0.715f - 0.715f * cosine - 0.715f * sine, 0.072f - 0.072f * cosine + 0.928f * sine, 0f, 0f,
            0.213f - 0.213f * cosine + 0.143f * sine, 0.715f + 0.285f * cosine + 0.140f * sine, 0.072f - 0.072f * cosine - 0.283f * sine, 0f, 0f,
            0.213f - 0.213f * cosine - 0.787f * sine, 0.715f - 0.715f * cosine + 0.715f * sine, 0.072f + 0.928f * cosine + 0.072f * sine, 0f, 0f,
            0f, 0f, 0f, 1f, 0f)))
    }
    companion object {
        /**
         * Matching is exact and case-sensitive on the enum name. A null, empty or unknown value
         * falls back to ORIGINAL.
         */
        fun stored(value: String?) = entries.firstOrNull { it.name == value } ?: ORIGINAL
    }
}
