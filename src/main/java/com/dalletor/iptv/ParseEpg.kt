/*
 * Fetches the guide URL synchronously, decompresses gzip bodies and parses the XML with input
 * capped at 64 MiB; a non-success response throws.
 */
package com.dalletor.iptv

import android.widget.EditText
import java.util.zip.GZIPInputStream
import okhttp3.Request

internal fun MainActivity.parseEpg(urlField: EditText): Map<String, List<GuideProgramme>> {
    val guideUrl = ProviderUrls.web(urlField.text.toString())
    client.newCall(Request.Builder().url(guideUrl).build()).execute().use {
        if (!it.isSuccessful) error("Check failed.")
        val body = checkNotNull(it.body)
        body.byteStream().buffered().run {
            // Marking two bytes lets the peeked header be pushed back, so the parser or
            // decompressor still sees the whole stream.
            mark(2)
            val first = read()
            val second = read()
            reset()
            // gzip magic bytes
            val stream = if (first == 0x1F && second == 0x8B) GZIPInputStream(this) else this
            stream.use { value -> return GuideXml.parse(BoundedInputStream(value, 64 * 1024 * 1024L)) }
        }
    }
}
