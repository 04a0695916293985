/*
 * Fetches the latest update description through the shared service client and returns it only when
 * every check passes. Failures are thrown by check or the JSON parser, not returned. These include
 * a bad status, an oversized body, a wrong package name, invalid version fields, an untrusted
 * download URL or a malformed hash.
 */
package com.dalletor.iptv

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.Request

object UpdateClient {
    fun latest(context: Context): AppUpdate {
        val request = Request.Builder().url("https://updates.example/app-updates.php")
            .header("User-Agent", "DalleTorIPTV/${BuildConfig.VERSION_NAME}").build()
        TrustedServiceClient.get(context).newCall(request).execute().use { response ->
            check(response.isSuccessful)
            val body = checkNotNull(response.body)
            // contentLength is -1 when the length is unknown, which passes here, so the
            // buffered-size check below is what caps chunked bodies.
            check(body.contentLength() <= 16_384)
            // Buffer one byte past the limit so an oversized body is detected without reading it all.
            val source = body.source()
            source.request(16_385)
            check(source.buffer.size <= 16_384)
            val json = JSONObject(source.readUtf8())
            check(json.getString("packageName") == "com.dalletor.iptv")
            val update = AppUpdate(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                minSdk = json.optInt("minSdk", 23),
                apkUrl = json.getString("apkUrl"),
                sha256 = json.getString("sha256"),
                publishedEpoch = json.optLong("publishedEpoch", 0L).takeIf { it > 0L } ?: runCatching {
                    // Used when publishedEpoch is missing or not positive. It parses the first 19
                    // characters of publishedAt as UTC, which drops any zone suffix, and returns
                    // seconds. Any parse failure gives 0.
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                        .parse(json.optString("publishedAt").take(19))!!.time / 1000
                }.getOrDefault(0L)
            )
            check(update.versionCode > 0 && update.versionName.length in 1..80 && update.minSdk >= 1)
            check(UpdatePolicy.trustedUrl(update.apkUrl) && update.sha256 matches Regex("[a-f0-9]{64}"))
            return update
        }
    }
}
