/*
 * Persists buffer settings in a private SharedPreferences file, passing targetSeconds and cacheMiB
 * through SmartBufferPolicy on both read and write, and exposes the resulting profile and LibVLC
 * cache. A migration in the constructor rewrites targetSeconds before any getter can run.
 */
package com.dalletor.iptv

import android.content.Context

internal class SmartBufferSettings(context: Context) {
    private val prefs = context.getSharedPreferences("smartbuffer", Context.MODE_PRIVATE)

    init {
        // Runs only while the applied flag is unset: a missing or zero target, or any value
        // outside the allowed list, becomes 60. The flag then stops later constructions from
        // overwriting the user's choice.
        if (!prefs.getBoolean("sixty_second_default_v2_applied", false)) {
            prefs.edit()
                .putInt("targetSeconds", SmartBufferPolicy.initialSeconds(prefs.takeIf { it.contains("targetSeconds") }?.getInt("targetSeconds", 60)))
                .putBoolean("sixty_second_default_v2_applied", true)
                .apply()
        }
    }

    var mode: BufferMode
        get() = runCatching { BufferMode.valueOf(prefs.getString("mode", BufferMode.AUTO.name)!!) }.getOrDefault(BufferMode.AUTO)
        set(value) = prefs.edit().putString("mode", value.name).apply()

    var targetSeconds: Int
        get() = SmartBufferPolicy.selectedSeconds(prefs.getInt("targetSeconds", 60))
        set(value) = prefs.edit().putInt("targetSeconds", SmartBufferPolicy.selectedSeconds(value)).apply()

    fun profile(troubled: Boolean = false) = SmartBufferPolicy.profile(mode, troubled, targetSeconds)
    val libVlcCacheMs get() = SmartBufferPolicy.libVlcCacheMs(mode, targetSeconds)

    var cacheMiB: Int
        get() = SmartBufferPolicy.cacheMiB(prefs.getInt("cacheMiB", 256))
        set(value) = prefs.edit().putInt("cacheMiB", SmartBufferPolicy.cacheMiB(value)).apply()

    var reconnect: Boolean
        get() = prefs.getBoolean("reconnect", true)
        set(value) = prefs.edit().putBoolean("reconnect", value).apply()

    var showHealth: Boolean
        get() = prefs.getBoolean("health", false)
        set(value) = prefs.edit().putBoolean("health", value).apply()
}
