/*
 * Runs a small HTTP/1.1 server on a random port. A phone can open a pairing page from it and post
 * one set of input back to the app. An accept thread hands each connection to a small worker pool.
 * There, serve parses the request line and headers and checks Host, expiry and the token, then
 * either returns the form built by page or validates a posted body and passes it to the received
 * callback. Atomic flags and a concurrent set of open sockets hold the state shared between
 * threads, and the accept loop calls close itself once running is cleared or the deadline passes.
 */
package com.dalletor.iptv

import android.content.Context
import android.content.res.Configuration
import android.os.SystemClock
import android.text.TextUtils
import androidx.core.os.ConfigurationCompat
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Small HTTP server that lets a phone on the same network submit playlist or
// licence input through a token-protected page. It accepts one input and stops
// after 300 seconds.
class PhoneInputServer(
    private val context: Context,
    val mode: String,
    val host: String,
    private val received: (JSONObject) -> Unit
) : Closeable {
    private val socket = ServerSocket(0, 2, InetAddress.getByName("0.0.0.0"))
    /**
     * Each of the 24 random bytes is printed as two lowercase hex digits, giving a 48-character
     * token that appears both in the pairing URL and in the form's hidden field.
     */
    private val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private val running = AtomicBoolean(true)
    /**
     * Flips once, so only the first fully valid submission reaches received; any later valid one
     * gets 409.
     */
    private val used = AtomicBoolean(false)
    /**
     * Like rejectionLogged below, this makes its diagnostic event fire at most once per server,
     * however many requests arrive.
     */
    private val pageLogged = AtomicBoolean(false)
    private val rejectionLogged = AtomicBoolean(false)
    /**
     * Uses the elapsed-realtime clock, so changes to wall-clock time do not move the deadline; 5 *
     * 60 * 1000 gives 300000 ms.
     */
    private val expires = SystemClock.elapsedRealtime() + 5 * 60 * 1000L
    /**
     * Sockets currently being served, kept so close can break workers out of blocking reads.
     */
    private val active = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    /**
     * Zero core threads and a SynchronousQueue mean nothing is queued. Each connection needs an
     * idle or new thread, with at most 4 running at once, so a fifth concurrent connection is
     * rejected. Idle threads end after 10 seconds, and daemon threads do not keep the process
     * alive.
     */
    private val workers = ThreadPoolExecutor(
        0, 4, 10, TimeUnit.SECONDS, SynchronousQueue(),
        ThreadFactory { runnable -> Thread(runnable, "phone-request").apply { isDaemon = true } }
    )
    /**
     * A browser posting from the served page sends this as its Origin, which serve compares
     * exactly.
     */
    val origin = "http://$host:${socket.localPort}"
    val url = "$origin/pair/$token"

    init {
        Diagnostics.record(context, "phone_input_opened", mapOf("type" to mode.uppercase()))
        // The one-second accept timeout makes accept throw regularly, so the loop re-checks
        // running and the deadline at least once a second.
        socket.soTimeout = 1000
        Thread({
            while (running.get() && SystemClock.elapsedRealtime() < expires) {
                try {
                    val client = socket.accept()
                    active.add(client)
                    try {
                        workers.execute {
                            // use closes the socket after serving. Exceptions are swallowed, and
                            // the socket always leaves active.
                            try { client.use { serve(it) } } catch (_: Exception) {} finally { active.remove(client) }
                        }
                    } catch (_: RejectedExecutionException) {
                        // Reached when all four workers are busy; the connection is dropped
                        // without a response.
                        active.remove(client)
                        client.close()
                    }
                } catch (_: Exception) {}
            }
            // Runs once, whether the loop ended by expiry or because a submission cleared running.
            close()
        }, "phone-input").apply { isDaemon = true }.start()
    }

    /**
     * Callable from the accept thread and from outside, and every step tolerates repeats. Closing
     * active sockets first makes any worker blocked on a read fail with an exception.
     */
    override fun close() {
        running.set(false)
        active.forEach { runCatching { it.close() } }
        active.clear()
        workers.shutdownNow()
        runCatching { socket.close() }
    }

    private fun serve(client: Socket) {
        // Each connection gets a five-second read timeout, so a silent client cannot hold a worker
        // longer than that per read.
        client.soTimeout = 5000
        val input = client.getInputStream().buffered()
        var bytesRead = 0
        // Reads byte by byte up to LF and strips a trailing CR. bytesRead spans all lines, so the
        // request line and headers together are capped at 16384 bytes. End of stream also throws,
        // which ends the request without a response.
        fun line(): String {
            val buffer = ArrayList<Byte>()
            while (true) {
                val next = input.read()
                bytesRead++
                if (next < 0 || bytesRead > 16_384) throw IOException()
                if (next == 10) return String(buffer.toByteArray(), Charsets.US_ASCII).trimEnd('\r')
                buffer.add(next.toByte())
            }
        }
        // "GET /pair/abc HTTP/1.1" splits into three parts; any other shape is answered with 400
        // below.
        val request = line().split(' ')
        val headers = mutableMapOf<String, String>()
        while (true) {
            val header = line()
            if (header.isEmpty()) break
            headers[header.substringBefore(':').lowercase()] = header.substringAfter(':').trim()
        }
        var formRequest = false
        var wroteAuthenticated = false
        // For form posts, a plain message is wrapped in messagePage, with a retry link only for a
        // 400 sent after the token was accepted. Only the first 4xx or 5xx of the session is
        // logged.
        fun respond(code: Int, message: String, html: Boolean = false) {
            if (code >= 400 && rejectionLogged.compareAndSet(false, true)) Diagnostics.record(context, "phone_input_rejected", mapOf("http" to code))
            val body = (if (formRequest && !html) messagePage(message, wroteAuthenticated && code == 400) else message).toByteArray()
            val output = client.getOutputStream()
            output.write(
                "HTTP/1.1 $code Result\r\nContent-Type: ${if (html || formRequest) "text/html" else "text/plain"}; charset=utf-8\r\nContent-Length: ${body.size}\r\nCache-Control: no-store\r\nReferrer-Policy: strict-origin\r\nX-Content-Type-Options: nosniff\r\nContent-Security-Policy: default-src 'none'; script-src 'none'; style-src 'unsafe-inline'; connect-src 'none'; form-action 'self'; frame-ancestors 'none'; base-uri 'none'\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII)
            )
            output.write(body)
            output.flush()
        }

        // Host is checked before the request line's shape, so a mismatched Host gets 403 even for
        // a malformed request.
        if (headers["host"] != "$host:${socket.localPort}") return respond(403, "Forbidden")
        if (request.size != 3) return respond(400, "Invalid request")
        if (SystemClock.elapsedRealtime() >= expires) return respond(410, context.getString(R.string.phone_expired))
        if (request[0] == "GET") {
            val submitted = request[1].removePrefix("/pair/")
            // If the path lacks the /pair/ prefix, removePrefix leaves it unchanged, so the
            // startsWith test decides. isEqual then requires equal length and equal bytes.
            if (!request[1].startsWith("/pair/") || !MessageDigest.isEqual(submitted.toByteArray(), token.toByteArray())) {
                return respond(403, context.getString(R.string.phone_expired))
            }
            if (pageLogged.compareAndSet(false, true)) Diagnostics.record(context, "phone_page_opened")
            return respond(200, page(), html = true)
        }
        // Only GET /pair/<token> and POST /input are served; everything else gets 404.
        if (request[0] != "POST" || request[1] != "/input") return respond(404, "Not found")
        // Set before the remaining checks, so every later error on a browser form post renders as
        // an HTML page.
        formRequest = headers["content-type"]?.substringBefore(';') == "application/x-www-form-urlencoded"
        // An Origin header, when sent, must be the served page's origin; chunked
        // bodies and other content types are refused.
        if ((headers["origin"] != null && headers["origin"] != origin) || headers["transfer-encoding"] != null ||
            headers["content-type"]?.substringBefore(';') !in setOf("application/json", "application/x-www-form-urlencoded")
        ) return respond(403, "Forbidden")
        // The body size is bounded before anything is allocated for it.
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        // A missing or non-numeric Content-Length counts as 0 and gets 413, as does anything over
        // 16384. Two bytes is the smallest body allowed, for example "{}".
        if (length !in 2..16_384) return respond(413, "Invalid size")
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            // Loops until exactly length bytes arrive; an early end of stream throws, and no
            // response is sent.
            val next = input.read(body, read, length - read)
            if (next < 0) throw IOException(); read += next
        }
        // Malformed percent escapes, JSON that is not an object and duplicate-key conflicts all
        // land in the catch and return 400.
        val data = try {
            if (formRequest) JSONObject().also { result ->
                // A repeated urlencoded key with a different value is rejected.
                for (pair in String(body).split('&')) {
                    if (pair.isEmpty()) continue
                    val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                    val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
                    require(!result.has(key) || result.optString(key) == value)
                    result.put(key, value)
                }
            }
            else JSONObject(String(body))
        } catch (_: Exception) {
            Diagnostics.record(context, "phone_input_validation", mapOf("reason" to "FORM_PARSE"))
            return respond(400, context.getString(R.string.phone_form_invalid))
        }
        // Form posts carry the token in the hidden field, and JSON posts carry it in the
        // X-Pair-Token header.
        val supplied = if (formRequest) data.optString("pair_token") else headers["x-pair-token"].orEmpty()
        // Constant-time comparison against the pairing token.
        if (!MessageDigest.isEqual(supplied.toByteArray(), token.toByteArray())) return respond(403, "Forbidden")
        // From here on, a 400 answer to a form post includes a link back to the pairing page.
        wroteAuthenticated = true
        // Keeps the token out of the data handed to received.
        data.remove("pair_token")
        // In licence mode, a null result from PhoneInputPolicy.licenseInput gives 400 and logs the
        // raw key's length. Otherwise the returned value replaces license_key.
        if (mode == "license") {
            if (data.optString("mode") != mode) {
                Diagnostics.record(context, "phone_input_validation", mapOf("reason" to "MODE_MISMATCH"))
                return respond(400, context.getString(R.string.phone_session_invalid))
            }
            val licence = PhoneInputPolicy.licenseInput(data.optString("license_key"))
                ?: run {
                    Diagnostics.record(context, "phone_input_validation", mapOf("reason" to "LICENSE_EMPTY_OR_LONG", "characters" to data.optString("license_key").length))
                    return respond(400, context.getString(R.string.phone_license_required))
                }
            data.put("license_key", licence)
        } else {
            // Field sizes are bounded and the URL must be a web URL before the
            // input is passed on.
            if (data.optString("mode") != mode || data.optString("name").length > 100 ||
                !ProviderUrls.isWeb(data.optString("url")) || data.optString("url").length > 8_192 ||
                (mode == "xtream" && (data.optString("user").isBlank() || data.optString("password").isEmpty())) ||
                data.optString("user").length > 512 || data.optString("password").length > 512
            ) return respond(400, context.getString(R.string.phone_invalid))
        }
        // Checked after all validation, so an invalid submission never consumes the single use,
        // and a concurrent second valid one gets 409.
        if (!used.compareAndSet(false, true)) return respond(409, context.getString(R.string.phone_used))
        Diagnostics.record(context, "phone_input_received", mapOf("type" to mode.uppercase()))
        // The reply is written before received runs. Clearing running afterwards stops the accept
        // loop within about a second, which then closes the server.
        respond(200, context.getString(if (mode == "license") R.string.phone_license_sent else R.string.phone_sent))
        received(data)
        running.set(false)
    }

    /**
     * Builds the input form, HTML-escaping every localized string through value. A licence session
     * shows one key field; other modes show name and URL, and only xtream adds username and
     * password. The hidden token and mode fields are the ones serve checks.
     */
    private fun page(): String {
        fun value(id: Int) = TextUtils.htmlEncode(context.getString(id))
        val fields = if (mode == "license") "<label>${value(R.string.licence_key)}<input name=\"license_key\" required maxlength=\"512\" autocapitalize=\"characters\" autocorrect=\"off\" spellcheck=\"false\" autocomplete=\"off\"></label>" else
            "<label>${value(R.string.playlist_name)}<input name=\"name\" maxlength=\"100\"></label>" +
            "<label>${value(if (mode == "xtream" || mode == "edit_xtream") R.string.server_url else R.string.m3u_url)}" +
            "<input name=\"url\" type=\"url\" placeholder=\"https://\" required maxlength=\"8192\" autocapitalize=\"none\" spellcheck=\"false\"></label>"
        val credentials = if (mode == "xtream") "<label>${value(R.string.username)}<input name=\"user\" required maxlength=\"512\" autocapitalize=\"none\" spellcheck=\"false\"></label>" +
            "<label>${value(R.string.password)}<input name=\"password\" type=\"password\" required maxlength=\"512\"></label>" else ""
        val htmlLanguage = languageTag(context.resources.configuration)
        // A licence session gets the licence intro, any mode starting with edit_ gets the edit
        // note, and all others get the general intro.
        val instruction = when {
            mode == "license" -> R.string.license_qr_intro
            mode.startsWith("edit_") -> R.string.playlist_edit_note
            else -> R.string.phone_intro
        }
        return "<!doctype html><html lang=\"$htmlLanguage\"><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>Northwind Viewer</title><style>*{box-sizing:border-box}body{margin:0;background:#030b20;color:#fff;font:16px system-ui;padding:26px 20px}main{max-width:480px;margin:auto;border:1px solid #294f76;border-radius:22px;padding:24px;background:linear-gradient(140deg,#112e51,#110f2c)}h1{font-size:26px;color:#70e0ff}label{display:block;margin:18px 0}input,button{width:100%;padding:15px;border-radius:10px;border:1px solid #536b89;background:#050d20;color:white;font:inherit}input:focus{outline:2px solid #29bcff}button{background:#0079e8;font-weight:700}p{line-height:1.6;color:#c7d4e7}#result{color:#78efc3}</style><main>" +
            "<h1>Northwind Viewer</h1><p>${value(instruction)}</p>" +
            "<form action=\"/input\" method=\"post\" accept-charset=\"UTF-8\" autocomplete=\"off\"><input type=\"hidden\" name=\"pair_token\" value=\"$token\">" +
            "<input type=\"hidden\" name=\"mode\" value=\"$mode\">" + fields + credentials +
            "<button type=\"submit\">${value(R.string.phone_send)}</button></form>" +
            "<p role=\"status\" id=\"result\"></p><p>${value(R.string.phone_privacy)}</p></main></html>"
    }

    /**
     * The message is HTML-escaped, and the retry link points back to this session's pairing page.
     */
    private fun messagePage(message: String, retry: Boolean = false): String {
        val safe = TextUtils.htmlEncode(message)
        val link = if (retry) "<p><a style=\"color:#70e0ff\" href=\"/pair/$token\">${TextUtils.htmlEncode(context.getString(R.string.phone_try_again))}</a>" else ""
        return "<!doctype html><html><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Northwind Viewer</title><style>body{background:#030b20;color:#fff;font:20px system-ui;margin:0;padding:32px 24px}main{max-width:480px;margin:auto;padding:24px;border:2px solid #45ceff;border-radius:20px}h1{color:#70e0ff;font-size:26px}p{line-height:1.6}</style><main><h1>Northwind Viewer</h1><p role=\"status\">$safe</p>$link</main></html>"
    }

    companion object {
        /**
         * Returns the first site-local, non-loopback IPv4 address on an up, non-loopback
         * interface, in enumeration order. It returns null if there is none or if enumeration
         * throws.
         */
        fun localHost(): String? = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().filter { iface -> iface.isUp && !iface.isLoopback }
                .flatMap { iface -> iface.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { address -> address.isSiteLocalAddress && !address.isLoopbackAddress }
                ?.hostAddress
        }.getOrNull()
    }
}

// Language tag for the page's lang attribute, with the script subtag when present.
private fun languageTag(configuration: Configuration): String {
    val languages = ConfigurationCompat.getLocales(configuration)
    // Falls back to English when the configuration lists no locales.
    val locale = if (languages.size() > 0) languages[0]!! else Locale.ENGLISH
    // A locale with language zh and script Hant gives "zh-Hant", while plain English gives "en".
    return if (locale.script.isNullOrEmpty()) locale.language else "${locale.language}-${locale.script}"
}
