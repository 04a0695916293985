/*
 * Writes the diagnostics report to the URI, replacing existing content.
 */
package com.dalletor.iptv

import android.net.Uri

internal suspend fun MainActivity.writeDiagnostics(uri: Uri) {
    contentResolver.openOutputStream(uri, "wt")?.bufferedWriter().use { writer ->
        checkNotNull(writer) { "Output unavailable" }
        writer.write(Diagnostics.report(this))
    }
}
