/*
 * Stores the user's language choice in the "smartbuffer" shared preferences and applies it to a
 * Context. selected passes that stored choice and the device's locale tags to
 * LanguagePolicy.resolve, and wrap builds a new Context whose configuration uses the resulting
 * tag. wrap reads the preference each time it is called, so a value written by save affects only
 * Contexts wrapped afterwards.
 */
package com.dalletor.iptv

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

import java.util.Locale

object AppLanguage {
    fun preference(context: Context): String =
        context.getSharedPreferences("smartbuffer", Context.MODE_PRIVATE).getString("language", "system") ?: "system"

    fun selected(context: Context): String {
        val config = Resources.getSystem().configuration
        val system = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later every system locale is passed, in order; older versions expose a
            // single locale.
            List(config.locales.size()) { config.locales[it].toLanguageTag() }
        } else {
            listOf(config.locale.toLanguageTag())
        }
        return LanguagePolicy.resolve(preference(context), system)
    }

    fun save(context: Context, language: String) {
        context.getSharedPreferences("smartbuffer", Context.MODE_PRIVATE)
            .edit()
            .putString("language", if (language == "system") language else LanguagePolicy.normalize(language))
            .apply()
    }

    fun wrap(context: Context): Context {
        // A copy is changed, so the caller's own configuration is left untouched.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(selected(context)))
        return context.createConfigurationContext(config)
    }
}

fun Context.t(id: Int, vararg args: Any): String = getString(id, *args)

val BufferMode.titleRes: Int
    get() = when (this) {
        BufferMode.AUTO -> R.string.mode_auto
        BufferMode.FAST -> R.string.mode_fast
        BufferMode.STABLE -> R.string.mode_stable
    }
