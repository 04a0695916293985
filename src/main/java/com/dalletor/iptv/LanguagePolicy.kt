/*
 * Turns a stored language preference, or else the device's language list, into one supported
 * language tag, falling back to "en". The map's insertion order fixes the order of supported tags,
 * and preferences puts "system" before them.
 */
package com.dalletor.iptv

object LanguagePolicy {
    val names: LinkedHashMap<String, String> = linkedMapOf(
        "en" to "English",
        "nl" to "Nederlands",
        "es" to "Español",
        "de" to "Deutsch",
        "fr" to "Français",
        "it" to "Italiano",
        "pt" to "Português",
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
    )
    val supported: List<String> = names.keys.toList()
    val preferences: List<String> = listOf("system") + supported

    /**
     * An explicit preference is normalized directly, so an unsupported one becomes "en". Only null
     * or "system" falls back to the first device language with a known base, e.g. "pt_BR" gives
     * "pt".
     */
    fun resolve(preference: String?, deviceLanguages: List<String>): String =
        if (preference != null && preference != "system") normalize(preference)
        else deviceLanguages.firstOrNull {
            it.trim().replace('_', '-').substringBefore('-').lowercase() in listOf("en", "nl", "es", "de", "fr", "it", "pt", "zh")
        }?.let(::normalize) ?: "en"

    fun normalize(language: String?): String {
        val cleaned = (language.orEmpty().trim().replace('_', '-').lowercase()).split('-')
        // Chinese picks a script: an explicit script subtag wins, otherwise TW/HK/MO regions mean Traditional
        if (cleaned.first() == "zh") return when {
            cleaned.contains("hant") -> "zh-Hant"
            cleaned.contains("hans") -> "zh-Hans"
            cleaned.any { it in setOf("tw", "hk", "mo") } -> "zh-Hant"
            else -> "zh-Hans"
        }
        // Other tags keep only their base subtag, e.g. "de-AT" gives "de". Empty input splits to
        // [""], which is not supported, so it yields "en".
        return cleaned.first().takeIf { it in supported } ?: "en"
    }
}
