/*
 * Reads an XMLTV-style stream with a pull parser into per-channel programme lists. Each programme
 * start tag resets the current channel, times, title and description. Title and desc text is
 * captured only while a channel is set, and the closing tag keeps the entry if it passes the
 * filters. Each list is sorted by start time before it is returned.
 */
package com.dalletor.iptv

import android.util.Xml
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

object GuideXml {
    fun parse(input: InputStream, now: Long = System.currentTimeMillis()): Map<String, List<GuideProgramme>> {
        val result = mutableMapOf<String, MutableList<GuideProgramme>>()
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, "UTF-8")
        // An empty channel means the parser is not inside a programme element.
        var channel = ""
        var start = 0L
        var end = 0L
        var title = ""
        var desc = ""
        var count = 0
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        channel = parser.getAttributeValue(null, "channel").orEmpty()
                        // Times are parsed with the default UTC zone, which matters only for
                        // timestamps without an offset. An unparseable time becomes 0.
                        start = GuideProgramme.parseTime(parser.getAttributeValue(null, "start").orEmpty())
                        end = GuideProgramme.parseTime(parser.getAttributeValue(null, "stop").orEmpty())
                        title = ""; desc = ""
                    }
                    "title" -> if (channel.isNotEmpty()) title = parser.nextText().take(500)
                    "desc" -> if (channel.isNotEmpty()) desc = parser.nextText().take(3000)
                }
                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    // Keep programmes from 12 hours back to 24 hours ahead, capped in total
                    if (channel.isNotEmpty() && title.isNotBlank() && end > start &&
                        end > now - 12 * 3600_000L && start < now + 24 * 3600_000L &&
                        count < 100_000
                    ) {
                        result.getOrPut(channel) { mutableListOf() } += GuideProgramme(start, end, title, desc)
                        count++
                    }
                    // Clearing the channel makes any title or desc tags outside a programme
                    // element get ignored.
                    channel = ""
                }
            }
            parser.next()
        }
        // Entries arrive in document order, so each channel's list is sorted by start here.
        return result.mapValues { (_, rows) -> rows.sortedBy { it.start } }
    }
}
