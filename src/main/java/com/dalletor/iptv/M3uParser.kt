/*
 * Parses M3U playlist text into channels. Each #EXTINF line sets a title and attributes that carry
 * over to the following URL lines, and each URL line becomes a channel. Other lines are ignored. A
 * playlist that yields no channels throws ProviderFailure.
 */
package com.dalletor.iptv

import java.util.Locale

internal object M3uParser {
    fun parse(text: String, fallback: String = "Channel"): List<MainActivity.Channel> {
        val channels = mutableListOf<MainActivity.Channel>()
        var name = ""
        var id = ""
        var group = ""
        var logo = ""
        var kind = ""
        var adult = false
        val attribute = Regex("([a-zA-Z0-9_-]+)=\"([^\"]*)\"")
        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", true)) {
                // The title follows the first comma outside quoted attribute values.
                var quoted = false
                // For example, in #EXTINF:-1 tvg-name="A, B",News the comma inside the quotes is
                // skipped and the title is News.
                val comma = line.indexOfFirst { character ->
                    if (character == '"') quoted = !quoted
                    character == ',' && !quoted
                }
                name = if (comma >= 0) line.substring(comma + 1) else fallback
                val descriptor = if (comma >= 0) line.substring(0, comma) else line
                val attributes = attribute.findAll(descriptor)
                    .associate { it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2] }
                adult = listOf("is_adult", "is-adult", "adult").any {
                    attributes[it] in setOf("1", "true", "yes")
                }
                id = attributes["tvg-id"].orEmpty()
                group = attributes["group-title"].orEmpty()
                logo = attributes["tvg-logo"].orEmpty()
                // tvg-type takes precedence over type.
                kind = attributes["tvg-type"] ?: attributes["type"].orEmpty()
            } else if (ProviderUrls.isWeb(line)) {
                val url = ProviderUrls.web(line)
                val segments = url.pathSegments
                // Series entries are also flagged as vod, and a path segment named series or movie
                // sets the flags even without a type attribute.
                val series = kind.equals("series", true) || segments.contains("series")
                val movie = series || kind.equals("movie", true) || kind.equals("vod", true) || segments.contains("movie")
                // The values are not cleared afterwards, so a URL line without its own #EXTINF
                // reuses the last title and attributes.
                channels += MainActivity.Channel(
                    name.ifBlank { fallback },
                    line,
                    id,
                    group,
                    vod = movie,
                    series = series,
                    poster = logo,
                    adult = adult
                )
            }
        }
        if (channels.isEmpty()) throw ProviderFailure(R.string.provider_empty)
        return channels
    }
}
