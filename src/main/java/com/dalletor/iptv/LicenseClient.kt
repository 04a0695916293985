/*
 * Keeps a signed license token in shared preferences, verifies it locally, and asks a license
 * service for trial, activation and refreshed tokens. current() checks the stored token against
 * the time from now(), which never runs below the last server time plus the time elapsed since
 * then. For customer plans it also checks the stored playlists against a username hash. activate,
 * initializeEntitlement and refresh all end in request(), which posts JSON, verifies and stores
 * the returned token with its clock anchor, and turns error codes into stored flags. reportUsage
 * sends a throttled usage ping under a mutex shared by all instances.
 */
package com.dalletor.iptv

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LicenseClient(private val context: Context, private val prefs: SharedPreferences) {
    /**
     * Created once and saved with commit(); check throws if the write fails, so deviceHash stays
     * the same on every launch.
     */
    private val installation = prefs.getString(KEY_INSTALLATION, null) ?: UUID.randomUUID().toString().also {
        check(prefs.edit().putString(KEY_INSTALLATION, it).commit())
    }
    /**
     * SHA-256 hex of the Android ID under a fixed prefix. A blank ID or the one listed constant is
     * replaced by a random UUID saved once. It is lazy, so Settings is read only when a trial is
     * requested.
     */
    private val trialIdentity by lazy {
        val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val source = if (device.isBlank() || device == "9774d56d682e549c") {
            prefs.getString(KEY_TRIAL_FALLBACK, null) ?: UUID.randomUUID().toString().also {
                check(prefs.edit().putString(KEY_TRIAL_FALLBACK, it).commit())
            }
        } else device
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("gdt-trial-v1:com.dalletor.iptv:${source}".toByteArray())
        bytes.joinToString("") { "%02x".format(it) }
    }
    /**
     * 64 lowercase hex characters, sent with every request and also handed to the verifier.
     */
    val deviceHash = MessageDigest.getInstance("SHA-256")
        .digest("com.dalletor.iptv:$installation".toByteArray())
        .joinToString("") { "%02x".format(it) }
    private val verifier by lazy {
        LicenseVerifier(
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEseBVhMie7AmPo0bl9PHITA64wiw0DsE2SJNm8V3D8Koip6HsldD/ecuk+nvgKV0dmOynhYisjdh390uYIaGqwA==",
            deviceHash,
            1796350000L,
        )
    }
    private val client = TrustedServiceClient.get(context)

    // Server-anchored clock in seconds that cannot be moved backwards by changing the device time.
    private fun now(): Long {
        val wall = System.currentTimeMillis() / 1000
        val anchor = prefs.getLong(KEY_SERVER_TIME, 0)
        val started = prefs.getLong(KEY_ELAPSED, 0)
        val elapsed = SystemClock.elapsedRealtime()
        // Example: anchor 1000, started 5000 ms, elapsed 65000 ms gives 1000 + 60 = 1060; with
        // wall time 900 the result is 1060. If elapsed is below started, as after a reboot, only
        // the anchor is used. With nothing stored, both values are 0 and wall time wins.
        return maxOf(wall, if (elapsed >= started) anchor + (elapsed - started) / 1000 else anchor)
    }

    /**
     * Without a token, the stored trial-expired flag decides between the two codes. Any exception
     * while verifying becomes SERVICE_UNAVAILABLE.
     */
    fun current(): LicenseStatus {
        val token = prefs.getString(KEY_TOKEN, null)
            ?: return LicenseStatus(if (prefs.getBoolean(KEY_TRIAL_EXPIRED, false)) "TRIAL_EXPIRED" else "NOT_ACTIVATED")
        return try {
            val status = verifier.check(token, now())
            // An expired trial reports TRIAL_EXPIRED. For an active customer license the code is
            // replaced by the playlist username result, and the license is kept.
            if (status.code == "EXPIRED" && status.license?.plan == "trial") LicenseStatus("TRIAL_EXPIRED", status.license)
            else if (status.active && status.license?.plan == "customer") {
                LicenseStatus(
                    PlaylistUsernamePolicy.check(status.license.playlistUsernameHash, PlaylistStore(prefs).read()),
                    status.license,
                )
            } else status
        } catch (e: Exception) {
            LicenseStatus("SERVICE_UNAVAILABLE")
        }
    }

    /**
     * Non-customer plans depend only on being active. Customer plans also need an enabled source
     * with this id that matches the username hash. The default argument re-runs current() on every
     * call.
     */
    fun sourceAllowed(sourceId: String, access: LicenseStatus = current()): Boolean {
        if (access.license?.plan != "customer") return access.active
        val source = PlaylistStore(prefs).read().firstOrNull { it.id == sourceId && it.enabled } ?: return false
        return access.active && PlaylistUsernamePolicy.matches(access.license.playlistUsernameHash, source)
    }

    val trialEnds get() = prefs.getLong(KEY_TRIAL_UNTIL, 0)
    fun trialDaysLeft() = TrialPolicy.daysLeft(now(), trialEnds)
    /**
     * Allowed when no token verifies or updatesUntil is 0. Otherwise the published epoch must be
     * positive and no later than updatesUntil: with a limit of 2000, 1500 passes, while 2500 and 0
     * fail.
     */
    fun updatesAllowed(publishedEpoch: Long) =
        runCatching { prefs.getString(KEY_TOKEN, null)?.let(verifier::signed) }.getOrNull().let { license ->
            license == null || license.updatesUntil == 0L ||
                (publishedEpoch > 0 && publishedEpoch <= license.updatesUntil)
        }

    suspend fun activate(key: String) = withContext(Dispatchers.IO) {
        request("activate", JSONObject().put("license_key", key.trim()).put("device_hash", deviceHash))
    }

    /**
     * A trial is requested only if no paid plan is known, the ever-paid flag is unset and no token
     * is stored. An already expired trial returns without a network call; every other case goes to
     * refresh.
     */
    suspend fun initializeEntitlement(force: Boolean = false) = withContext(Dispatchers.IO) {
        val current = current()
        val entitlementUnknown = current.license == null || current.license.plan == null ||
            current.license.plan == "trial"
        if (entitlementUnknown && !prefs.getBoolean(KEY_LICENSE_EVER_PAID, false) &&
            !prefs.contains(KEY_TOKEN)
        ) {
            if (current.code == "TRIAL_EXPIRED") return@withContext current
            request("trial", JSONObject().put("trial_identity", trialIdentity).put("device_hash", deviceHash))
        } else refresh(force)
    }

    suspend fun refresh(force: Boolean = false) = withContext(Dispatchers.IO) {
        val token = prefs.getString(KEY_TOKEN, null) ?: return@withContext LicenseStatus("NOT_ACTIVATED")
        val local = current()
        // Skips the network if the license is active and was refreshed less than 300 s ago
        // (customer) or 24 h ago (other plans). Example: a customer refreshed at 1000 and checked
        // at 1200 gets the local status back.
        if (!force && local.active && now() - prefs.getLong(KEY_REFRESHED, 0) < if (local.license?.plan == "customer") 300 else 24 * 3600) return@withContext local
        request("refresh", JSONObject().put("token", token).put("device_hash", deviceHash))
    }

    /**
     * The lock and throttle state live in the companion, so every instance shares them. Attempts
     * are timed with elapsedRealtime and only sent for a token that verifies as active.
     */
    suspend fun reportUsage() = withContext(Dispatchers.IO) {
        usageLock.withLock {
            val token = prefs.getString(KEY_TOKEN, null) ?: return@withLock
            if (!verifier.check(token, now()).active) return@withLock
            val language = AppLanguage.selected(context)
            val now = SystemClock.elapsedRealtime()
            if (!UsagePolicy.reportDue(now, usageAttempt, language, usageLanguage)) return@withLock
            // Recorded before any network work, so a failed attempt still counts toward the
            // throttle.
            usageAttempt = now
            usageLanguage = language
            try {
                // A derived client with 2-second timeouts and no redirects; any failure leaves the
                // country empty.
                val trace = client.newBuilder()
                    .connectTimeout(2, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS)
                    .callTimeout(2, TimeUnit.SECONDS).followRedirects(false).build()
                val country = runCatching {
                    trace.newCall(Request.Builder().url("https://www.cloudflare.com/cdn-cgi/trace").get().build())
                        .execute().use { response ->
                            if (response.isSuccessful) {
                                val body = checkNotNull(response.body)
                                val bytes = body.source()
                                // Only trace responses of at most 8 KiB are parsed.
                                bytes.request(8193)
                                // Requesting one byte past the limit shows whether the body is
                                // larger. A buffer over 8192 bytes yields an empty country.
                                if (bytes.buffer.size <= 8192) UsagePolicy.countryFromTrace(bytes.readUtf8())
                                else ""
                            } else ""
                        }
                }.getOrDefault("")
                val data = JSONObject()
                    .put("token", token)
                    .put("device_hash", deviceHash)
                    .put("country_code", country)
                    .put("app_language", language)
                // vpn_active is added only when the status is known.
                PlayerVpnStatus.current(context)?.let { data.put("vpn_active", it) }
                val request = Request.Builder()
                    .url("https://player-license.example/wp-json/gdt-player/v1/usage")
                    .post(data.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // The response is closed unread. Errors from this send are ignored by the empty
                // catch.
                client.newCall(request).execute().close()
            } catch (e: Exception) {
            }
        }
    }

    private fun request(action: String, data: JSONObject): LicenseStatus {
        try {
            val cached = prefs.getString(KEY_TOKEN, null)?.let(verifier::signed)
            // If the stored token is already a non-trial plan, the ever-paid flag is set before
            // the call, so it stays set whatever the response.
            cached?.plan
                ?.takeIf { it != "trial" }
                ?.let { prefs.edit().putBoolean(KEY_LICENSE_EVER_PAID, true).commit() }
            val req = Request.Builder()
                .url("$SERVICE_URL/$action")
                .post(data.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { response ->
                val body = checkNotNull(response.body)
                val bytes = body.source()
                // Reject responses larger than 16 KiB.
                bytes.request(16385)
                // Same one-extra-byte check with a 16384-byte limit; a failed check throws and
                // falls through to the fallback at the end.
                check(bytes.buffer.size <= 16384)
                val json = JSONObject(bytes.readUtf8())
                if (response.isSuccessful && json.optBoolean("active")) {
                    val token = json.getString("token")
                    val serverTime = json.getLong("server_time")
                    val license = verifier.signed(token) ?: return LicenseStatus("INVALID_TOKEN")
                    // The token's issue time must be within 300 s of server_time, or require
                    // throws.
                    require(abs(license.issued - serverTime) < 300)
                    // Trials record their end time; paid plans set the ever-paid flag. Both clear
                    // the trial-expired flag.
                    val remember = if (license.plan == "trial") prefs.edit()
                        .putLong(KEY_TRIAL_UNTIL, license.playUntil).putBoolean(KEY_TRIAL_EXPIRED, false)
                    else prefs.edit().putBoolean(KEY_LICENSE_EVER_PAID, true)
                        .putBoolean(KEY_TRIAL_EXPIRED, false)
                    remember.commit()
                    // Token, server time and elapsedRealtime are written together, so now() always
                    // pairs an anchor with its matching boot clock.
                    check(
                        prefs.edit().putString(KEY_TOKEN, token)
                            .putLong(KEY_SERVER_TIME, serverTime)
                            .putLong(KEY_ELAPSED, SystemClock.elapsedRealtime())
                            .putLong(KEY_REFRESHED, serverTime).commit(),
                    )
                    Diagnostics.record(context, "license_verified", mapOf("success" to true))
                    return current()
                }
                val code = json.optString("code", "SERVICE_UNAVAILABLE")
                // The token is removed and the expired flag set with commit(). A later current()
                // then reports TRIAL_EXPIRED, and initializeEntitlement will not request another
                // trial.
                if (code == "TRIAL_EXPIRED" || (code == "EXPIRED" && cached?.plan == "trial")) {
                    prefs.edit().remove(KEY_TOKEN).putBoolean(KEY_TRIAL_EXPIRED, true).commit()
                    return LicenseStatus("TRIAL_EXPIRED")
                }
                if (code in setOf("REVOKED", "EXPIRED", "DEVICE_UNLINKED")) {
                    // These terminal codes clear the token with apply(), which writes in the
                    // background.
                    prefs.edit().remove(KEY_TOKEN).apply()
                    return LicenseStatus(code)
                }
                // Activation passes through only the listed codes; any other code becomes
                // SERVICE_UNAVAILABLE.
                if (action == "activate") return LicenseStatus(
                    if (code in setOf("INVALID_LICENSE", "DEVICE_LIMIT", "RATE_LIMITED", "INVALID_INPUT")) code
                    else "SERVICE_UNAVAILABLE",
                )
            }
        } catch (e: Exception) {
        }
        // Reached after exceptions or unhandled codes. Activation reports SERVICE_UNAVAILABLE.
        // Other actions keep an active local status, or return NEEDS_CONNECTION carrying the local
        // license.
        return if (action == "activate") LicenseStatus("SERVICE_UNAVAILABLE") else
            current().let { if (it.active) it else LicenseStatus("NEEDS_CONNECTION", it.license) }
    }

    companion object {
        private const val KEY_INSTALLATION = "license_installation"
        private const val KEY_TRIAL_FALLBACK = "trial_fallback"
        private const val KEY_TOKEN = "license_token"
        private const val KEY_SERVER_TIME = "license_server_time"
        private const val KEY_ELAPSED = "license_elapsed"
        private const val KEY_REFRESHED = "license_refreshed"
        private const val KEY_TRIAL_EXPIRED = "trial_expired"
        private const val KEY_TRIAL_UNTIL = "trial_until"
        private const val KEY_LICENSE_EVER_PAID = "license_ever_paid"
        private const val SERVICE_URL = "https://player-license.example/wp-json/gdt-player/v1"

        /**
         * Shared by every instance in the process, so concurrent reportUsage calls run one at a
         * time.
         */
        private val usageLock = Mutex()
        private var usageAttempt = -1L
        private var usageLanguage = ""
    }
}
