/*
 * Checks LicenseVerifier.check on tokens built in the test. Each token is a JSON claims body and
 * an ECDSA P-256 signature over that body's ASCII text, both URL-safe Base64 without padding,
 * joined by a dot. The verifier gets the test key pair's public key, a fixed device id and a
 * release time, and each case asserts only the returned code for a chosen now.
 */
package com.dalletor.iptv

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** LicenseVerifier's rules on tokens signed here with the test's own key pair (never the app's key). */
@RunWith(AppTestRunner::class)
class LicenseVerifierTest {
    private fun keys() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val keys = keys()
    private val device = "d".repeat(64)
    private val issued = 2_000_000L
    private val release = 1_900_000L
    private val verifier = LicenseVerifier(Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP), device, release)

    /**
     * Builds a token that passes, then lets [claims] overwrite any field before signing, so each
     * case differs from the good token in one claim; [signer] allows signing with a different key.
     */
    private fun token(signer: PrivateKey = keys.private, claims: JSONObject.() -> Unit = {}): String {
        val json = JSONObject().put("v", 1).put("iss", "licenses.example").put("aud", "com.dalletor.iptv")
            .put("device", device).put("plan", "year").put("license_id", 7).put("iat", issued)
            .put("exp", issued + 86_400).put("play_until", 0).put("updates_until", 0).apply(claims)
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val body = Base64.encodeToString(json.toString().toByteArray(), flags)
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(signer); update(body.toByteArray(Charsets.US_ASCII)); sign() }
        return body + "." + Base64.encodeToString(signature, flags)
    }

    private fun code(token: String, now: Long) = verifier.check(token, now).code

    @Test
    fun clockExpiryAndRefreshFollowTheTokenTimes() {
        val token = token()
        assertEquals("ACTIVE", code(token, issued + 60))
        assertEquals("ACTIVE", code(token, issued - 300))
        // Per these cases, a clock up to 300 s before iat is accepted and one second earlier asks
        // for the clock to be checked; reaching exp asks for a connection rather than failing.
        assertEquals("CHECK_CLOCK", code(token, issued - 301))
        assertEquals("NEEDS_CONNECTION", code(token, issued + 86_400))
        val ended = token { put("play_until", issued + 50) }
        assertEquals("ACTIVE", code(ended, issued + 49))
        assertEquals("EXPIRED", code(ended, issued + 50))
        assertEquals("EXPIRED", code(ended, issued + 86_400))
    }

    @Test
    fun updatesUntilBeforeThisReleaseEndsTheLicence() {
        assertEquals("UPDATE_EXPIRED", code(token { put("updates_until", release - 1) }, issued + 60))
        assertEquals("ACTIVE", code(token { put("updates_until", release) }, issued + 60))
    }

    @Test
    fun anotherDeviceKeyPlanOrLifetimeMakesTheTokenInvalid() {
        listOf(
            token { put("device", "e".repeat(64)) },
            token(keys().private),
            token { put("plan", "forever") },
            token { put("exp", issued + 86_400L * 3 + 61) },
            token().let { token { put("plan", "lifetime") }.substringBefore('.') + "." + it.substringAfter('.') },
        ).forEach { assertEquals("INVALID_TOKEN", code(it, issued + 60)) }
        // exp may lie at most three days plus 60 s after iat; one second more was refused in the
        // list above.
        assertEquals("ACTIVE", code(token { put("exp", issued + 86_400L * 3 + 60) }, issued + 60))
    }
}
