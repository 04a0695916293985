/*
 * Picks a file extension for recorded stream data and builds a recording name from a restricted
 * set of characters.
 */
package com.dalletor.iptv

object RecordingFormat {
    // Playlists, XML and manifest content types give no extension; otherwise the
    // container is detected from its leading bytes.
    fun extension(contentType: String, prefix: ByteArray): String? {
        val start = String(prefix, Charsets.UTF_8).trimStart('\ufeff', ' ', '\r', '\n', '\t')
        if (start.startsWith("#EXTM3U") || start.startsWith("<")) return null
        if (contentType.contains("mpegurl", true) || contentType.contains("dash", true)) return null
        return when {
            // Needs at least 377 bytes so it can check the same byte at offsets 0, 188 and 376.
            prefix.size >= 377 && prefix[0] == 0x47.toByte() && prefix[188] == 0x47.toByte() && prefix[376] == 0x47.toByte() -> "ts"
            prefix.size >= 12 && String(prefix, 4, 4, Charsets.US_ASCII) == "ftyp" -> "mp4"
            prefix.size >= 4 && prefix.take(4) == listOf<Byte>(0x1a, 0x45, 0xdf.toByte(), 0xa3.toByte()) -> "mkv"
            else -> null
        }
    }

    /**
     * Replaces every character except letters, digits, space, dot, underscore and hyphen, so
     * "News: 20/1" becomes "News_ 20_1", and then keeps at most 70 characters.
     */
    fun safeName(name: String) = name.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").take(70).ifBlank { "Opname" }
}
