/*
 * Decides whether the enabled sources belong to an expected username, which is given only as a
 * SHA-256 hex digest of the trimmed name. username pulls the name out of each source by its type,
 * matches hashes it and compares, and check turns the results into a status string.
 */
package com.dalletor.iptv

import java.security.MessageDigest

object PlaylistUsernamePolicy {
    fun hash(username: String): String = MessageDigest.getInstance("SHA-256")
        .digest(username.trim().toByteArray()).joinToString("") { "%02x".format(it) }

    fun username(source: PlaylistSource): String? = when (source.type) {
        "xtream" -> source.user.trim().ifEmpty { null }
        "m3u" -> runCatching {
            // An M3U URL yields a name only when it has exactly one username query parameter; an
            // unparsable URL or one with embedded credentials gives null.
            ProviderUrls.web(source.url).queryParameterValues("username").singleOrNull()?.trim()?.ifEmpty { null }
        }.getOrNull()
        else -> null
    }

    fun matches(expected: String, source: PlaylistSource): Boolean = expected.matches(Regex("[a-f0-9]{64}")) &&
        username(source)?.let {
            MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), hash(it).toByteArray(Charsets.US_ASCII))
        } == true

    // Every enabled source, M3U or Xtream, must match the expected username hash.
    fun check(expected: String, sources: List<PlaylistSource>): String {
        if (!expected.matches(Regex("[a-f0-9]{64}"))) return "PLAYLIST_USERNAME_REQUIRED"
        val active = sources.filter { it.enabled }
        return if (active.isEmpty() || active.any { !matches(expected, it) }) "PLAYLIST_USERNAME_MISMATCH" else "ACTIVE"
    }
}
