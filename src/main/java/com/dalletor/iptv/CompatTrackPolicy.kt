/*
 * Picks a subtitle track index by comparing normalized language tags, with a fallback from a
 * script-specific Chinese request to a plain Chinese track.
 */
package com.dalletor.iptv

internal object CompatTrackPolicy {
    // Maps three-letter language codes to two-letter ones and tells Chinese scripts apart by script or region tag.
    private fun language(code: String): String {
        // Underscores become hyphens so "zh_TW" and "zh-TW" split the same way.
        val normalized = code.trim().replace('_', '-').lowercase()
        val primary = normalized.substringBefore('-')
        return when (primary) {
            "eng" -> "en"
            "ita" -> "it"
            "fra", "fre" -> "fr"
            "deu", "ger" -> "de"
            "spa" -> "es"
            "por" -> "pt"
            "nld", "dut" -> "nl"
            "zho", "chi" -> "zh"
            else -> primary
        }.let {
            if (it != "zh") return@let it
            val parts = normalized.split('-')
            if ("hans" in parts) return@let "zh-Hans"
            if ("hant" in parts) return@let "zh-Hant"
            val region = parts.any { part -> part in setOf("tw", "hk", "mo") }
            if (region) return@let "zh-Hant"
            val simplified = parts.any { part -> part in setOf("cn", "sg") }
            // Example: "chi-CN" gives "zh-Hans", while bare "zh" stays "zh".
            if (simplified) "zh-Hans" else "zh"
        }
    }

    fun preferredSubtitle(
        requested: String,
        tracks: List<Pair<Int, String>>,
    ): Int {
        val normalized = language(requested)
        // Negative track indices are dropped, so -1 only ever means no match.
        val candidates = tracks.filter { it.first >= 0 }
        candidates.firstOrNull { normalized.isNotEmpty() && language(it.second) == normalized }?.let { return it.first }
        // A "zh-Hans" or "zh-Hant" request falls back to a track tagged only "zh"; the reverse is
        // never tried.
        if (normalized.startsWith("zh-")) {
            candidates.firstOrNull { language(it.second) == "zh" }?.let { return it.first }
        }
        return -1
    }
}
