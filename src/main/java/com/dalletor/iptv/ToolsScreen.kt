package com.dalletor.iptv

/** Diagnostics: export the report to a picked file, or clear it. */
fun MainActivity.diagnosticsMenu() {
    panel(t(R.string.diagnostics_title))
}

fun MainActivity.speedTest() {}

fun MainActivity.contactForm() {}
