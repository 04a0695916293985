/*
 * Resolves the folder that recordings are written to, either an app-owned recordings directory or
 * a user-chosen document tree URI, and turns a recorded file into a URI string that can be handed
 * to a player.
 */
package com.dalletor.iptv

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File

internal object RecordingStorage {
    const val LOCAL = "app_local"

    fun directory(context: Context, selected: String): DocumentFile? {
        if (selected == LOCAL) {
            val root = context.getExternalFilesDir(null) ?: context.filesDir
            val dir = File(root, "recordings")
            // Returns null when the folder is missing and cannot be created.
            if (!dir.exists() && !dir.mkdirs()) return null
            return DocumentFile.fromFile(dir)
        }
        return DocumentFile.fromTreeUri(context, Uri.parse(selected))
    }

    fun playable(context: Context, file: DocumentFile): String = if (file.uri.scheme == "file")
        /**
         * File-backed entries are wrapped through FileProvider under the package name plus
         * ".updates" authority, while tree entries already carry a content URI and pass through
         * unchanged.
         */
        FileProvider.getUriForFile(context, context.packageName + ".updates", File(checkNotNull(file.uri.path))).toString()
    else file.uri.toString()
}
