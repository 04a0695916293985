@file:JvmName("DashboardViewKt")

package com.dalletor.iptv

import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * Uses the primary locale, with the older single-locale field before N.
 */
internal fun Configuration.localesCompat(): Locale =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locales[0]
    else @Suppress("DEPRECATION") locale
