package com.dalletor.iptv

/**
 * The verified claims of a licence token. Times are epoch seconds; zero in [playUntil] or
 * [updatesUntil] means no limit. [playlistUsernameHash] is the SHA-256 hex of the playlist
 * username a customer licence is bound to, or empty.
 */
data class PlayerLicense(
    val id: Long,
    val device: String,
    val plan: String,
    val issued: Long,
    val expires: Long,
    val playUntil: Long,
    val updatesUntil: Long,
    val playlistUsernameHash: String = ""
)
