/*
 * Verifies signed license tokens and classifies them against a given time. A token is a payload
 * section and an ECDSA signature section separated by one dot. signed checks the signature, the
 * claims and the device binding, and returns a PlayerLicense or null. check turns that result into
 * a LicenseStatus code, using the current time and the release time passed to the constructor.
 */
package com.dalletor.iptv

import android.util.Base64
import org.json.JSONObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

internal class LicenseVerifier(
    publicKeyBase64: String,
    private val device: String,
    private val releaseEpoch: Long
) {
    private val key: PublicKey = KeyFactory.getInstance("EC")
        .generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)))

    /**
     * Any failed require or parsing exception, such as bad Base64, unparsable JSON or a missing
     * claim, is caught and gives null.
     */
    fun signed(token: String): PlayerLicense? = try {
        require(token.length in 20..4096)
        val sections = token.split('.')
        require(sections.size == 2)
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        // The signature covers the ASCII bytes of the still-encoded payload section, so it is
        // verified before the payload is decoded.
        verifier.update(sections[0].toByteArray(Charsets.US_ASCII))
        require(verifier.verify(Base64.decode(sections[1], Base64.URL_SAFE or Base64.NO_WRAP)))
        val claims = JSONObject(String(Base64.decode(sections[0], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
        require(
            claims.optInt("v") == 1 && claims.optString("iss") == "licenses.example" &&
                claims.optString("aud") == "com.dalletor.iptv"
        )
        require(MessageDigest.isEqual(claims.getString("device").toByteArray(Charsets.UTF_8), device.toByteArray(Charsets.UTF_8)))
        require(claims.getString("plan") in setOf("customer", "month", "year", "lifetime", "trial"))
        val license = PlayerLicense(
            id = claims.getLong("license_id"),
            device = device,
            plan = claims.getString("plan"),
            issued = claims.getLong("iat"),
            expires = claims.getLong("exp"),
            playUntil = claims.getLong("play_until"),
            updatesUntil = claims.getLong("updates_until"),
            playlistUsernameHash = claims.optString("playlist_username_sha256")
        )
        // The token may span at most three days plus 60 seconds, so issued 1000 allows expires up
        // to 260260. A zero playUntil or updatesUntil is accepted and means check applies no such
        // limit.
        require(
            license.id > 0 && license.issued > 0 && license.expires > license.issued &&
                license.expires - license.issued <= 86_400L * 3L + 60L &&
                license.playUntil >= 0 && license.updatesUntil >= 0
        )
        license
    } catch (e: Exception) {
        null
    }

    fun check(token: String, now: Long): LicenseStatus {
        val license = signed(token) ?: return LicenseStatus("INVALID_TOKEN")
        // Cases are tried in order: a clock more than 300 seconds behind issued, the play end
        // reached, a build released after updatesUntil, then a lapsed token, which asks for a
        // connection rather than counting as expired.
        return when {
            now + 300 < license.issued -> LicenseStatus("CHECK_CLOCK", license)
            license.playUntil > 0 && now >= license.playUntil -> LicenseStatus("EXPIRED", license)
            license.updatesUntil > 0 && releaseEpoch > license.updatesUntil ->
                LicenseStatus("UPDATE_EXPIRED", license)
            now >= license.expires -> LicenseStatus("NEEDS_CONNECTION", license)
            else -> LicenseStatus("ACTIVE", license)
        }
    }
}
