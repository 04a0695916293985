/*
 * Extracts a country code from trace text and decides when a usage report is due.
 */
package com.dalletor.iptv

import java.util.Locale

object UsagePolicy {
    fun countryFromTrace(trace: String): String {
        if (trace.length > 8192) return ""
        val values = trace.lineSequence().filter { it.startsWith("loc=") }.toList()
        // Zero or several loc= lines both give an empty result. XK is accepted alongside the ISO
        // list.
        if (values.size != 1) return ""
        val rawCountry = values.single().removePrefix("loc=").trim()
        val country = rawCountry.uppercase(Locale.ROOT)
        return if (country in Locale.getISOCountries() || country == "XK") country else ""
    }

    /**
     * Due on the first report (negative lastMs), after the clock moves backwards, on a language
     * change, or once 300,000 ms (five minutes) have passed.
     */
    fun reportDue(nowMs: Long, lastMs: Long, language: String, lastLanguage: String): Boolean =
        lastMs < 0L || nowMs < lastMs || language != lastLanguage || nowMs - lastMs >= 300_000L
}
