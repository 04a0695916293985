package com.dalletor.iptv

object AdultContentPolicy {
    private val pattern = Regex(
        "(?iu)(^|[^\\p{L}])(" +
            "adults?|adultos?|xxx+|18\\s*\\+|\\+\\s*18|" +
            "porn(?:o|os|ography|ographic|ografie|ografia|ographie)?|" +
            "eroti(?:c|ca|co|que|k|s|sch|sche|schem|schen)?|" +
            "sex(?:ual|e|o)?|nsfw|hentai|成人视频|成人|色情|成人电影" +
        ")([^\\p{L}]|$)"
    )

    /**
     * True when markedAdult is set or the text matches. The pattern matches terms only between
     * non-letters, so "Essex" never counts.
     */
    fun isAdult(group: String, name: String, markedAdult: Boolean = false): Boolean =
        markedAdult ||
            Regex("""成人|色情|成人视频|成人电影|порно|эротика""", RegexOption.IGNORE_CASE).containsMatchIn(group + " " + name) ||
            pattern.containsMatchIn("$group $name")
}
