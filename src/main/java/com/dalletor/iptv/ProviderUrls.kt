/*
 * Builds provider URLs from an address the user typed. web parses the address and rejects any with
 * embedded credentials, base reduces it to a root directory, and api and stream add the player API
 * and live stream paths.
 */
package com.dalletor.iptv

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ProviderUrls {
    fun web(value: String) = value.trim().toHttpUrlOrNull()
        ?.takeIf { it.username.isEmpty() && it.password.isEmpty() }
        ?: throw ProviderFailure(R.string.provider_invalid_url)

    fun isWeb(value: String) = try {
        web(value)
        true
    } catch (e: Exception) {
        false
    }

    fun base(value: String): HttpUrl {
        val url = web(value)
        val segments = url.pathSegments.filter(String::isNotEmpty).toMutableList()
        // Drops a trailing endpoint script name, so a path /sub/get.php becomes /sub/ once the
        // query and fragment are cleared.
        if (segments.lastOrNull() in listOf("player_api.php", "get.php", "xmltv.php")) segments.removeAt(segments.lastIndex)
        return url.newBuilder().encodedPath("/").query(null).fragment(null).also { b ->
            segments.forEach(b::addPathSegment)
            // The empty segment leaves a trailing slash, so later path segments attach under the
            // directory.
            if (segments.isNotEmpty()) b.addPathSegment("")
        }.build()
    }

    /**
     * The username is trimmed, but the password is passed on exactly as given.
     */
    fun api(server: String, user: String, password: String, action: String? = null) =
        base(server).newBuilder().addPathSegment("player_api.php")
            .addQueryParameter("username", user.trim()).addQueryParameter("password", password).apply {
                action?.let { addQueryParameter("action", it) }
            }.build()

    fun stream(server: String, user: String, password: String, id: String) =
        base(server).newBuilder().addPathSegment("live").addPathSegment(user.trim()).addPathSegment(password)
            .addPathSegment("$id.ts").build().toString()
}
