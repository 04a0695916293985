/*
 * Persists whether video renders to a texture view instead of the default surface view, and
 * reports that choice as a label.
 */
package com.dalletor.iptv

import android.content.Context

object VideoOutputSettings {
    fun texture(context: Context): Boolean =
        context.getSharedPreferences("playback", Context.MODE_PRIVATE).getBoolean("video_texture_output", false)

    fun setTexture(context: Context, value: Boolean) {
        context.getSharedPreferences("playback", Context.MODE_PRIVATE).edit().putBoolean("video_texture_output", value).apply()
    }

    fun label(context: Context): String = if (texture(context)) "TEXTURE_VIEW" else "SURFACE_VIEW"
}
