/*
 * Describes one configured playlist provider, with a generated id, login fields, content flags and
 * mutable enabled, zone and download settings.
 */
package com.dalletor.iptv

import java.util.UUID

data class PlaylistSource(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: String,
    val url: String,
    val user: String = "",
    val password: String = "",
    var enabled: Boolean = true,
    val vod: Boolean = false,
    val series: Boolean = false,
    var providerZone: String = "UTC",
    var downloadsAllowed: Boolean = false
)
