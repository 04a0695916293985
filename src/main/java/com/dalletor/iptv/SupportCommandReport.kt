/*
 * Returns the diagnostics report, trimmed to its last 24,000 characters.
 */
package com.dalletor.iptv

@Suppress("unused")
internal fun supportCommandReport(activity: MainActivity): String =
    Diagnostics.report(activity).takeLast(24_000)
