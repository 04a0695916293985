/*
 * Holds the in-memory visual style. load fills it from the visual_style preferences. choose and
 * select each update a field and persist it in the same call, so memory and storage stay in step.
 * The playback flag is kept only in memory.
 */
package com.dalletor.iptv

import android.content.Context

object VisualStyle {
    var original = true
        private set
    var palette = DesignPalette.ORIGINAL
        private set
    var playback = false

    fun load(context: Context) {
        val preferences = context.getSharedPreferences("visual_style", Context.MODE_PRIVATE)
        // One-time step: the first load forces original to true and stores a marker, so later
        // loads keep whatever the user selected.
        if (!preferences.getBoolean("waterfront_default_applied", false)) {
            preferences.edit()
                .putBoolean("original", true)
                .putBoolean("waterfront_default_applied", true)
                .apply()
        }
        original = preferences.getBoolean("original", true)
        palette = DesignPalette.stored(preferences.getString("palette", null))
    }

    fun choose(context: Context, value: DesignPalette) {
        palette = value
        original = true
        context.getSharedPreferences("visual_style", Context.MODE_PRIVATE).edit()
            .putBoolean("original", true).putString("palette", value.name).apply()
    }

    fun select(context: Context, enabled: Boolean) {
        original = enabled
        context.getSharedPreferences("visual_style", Context.MODE_PRIVATE).edit().putBoolean("original", enabled).apply()
    }
}
