/*
 * Hashes and checks parental PINs of four to eight digits with PBKDF2 and stores the salt and hash
 * as text. create builds the record that ParentalControl saves, matches checks an entry against
 * that record, and delay clamps a saved cooldown end.
 */
package com.dalletor.iptv

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object ParentalPinPolicy {
    private const val VERSION = "v1"
    const val ITERATIONS = 120_000
    const val COOLDOWN_MS = 30_000L
    const val MAX_FAILURES = 5

    private val digits = Regex("[0-9]{4,8}")

    fun valid(pin: String): Boolean = pin.matches(digits)

    fun create(pin: String): String {
        require(valid(pin))
        // Prefers HMAC-SHA256 and falls back to HMAC-SHA1 when the platform lacks it; the chosen
        // name is stored so that matches derives with the same one.
        val algorithm = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            "PBKDF2WithHmacSHA256"
        } catch (e: Exception) {
            "PBKDF2WithHmacSHA1"
        }
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val hash = derive(pin, salt, algorithm)
        // Format is v1:algorithm:120000:salt:hash, with 32 hex characters of salt and 64 of
        // 256-bit hash.
        return listOf(VERSION, algorithm, ITERATIONS.toString(), salt.hex(), hash.hex()).joinToString(":")
    }

    /**
     * A malformed record, an unknown algorithm, a different iteration count or an invalid PIN
     * gives false instead of an exception; isEqual takes the same time wherever the bytes differ.
     */
    fun matches(pin: String, encoded: String): Boolean = try {
        require(valid(pin))
        val parts = encoded.split(':')
        require(parts.size == 5 && parts[0] == VERSION)
        require(parts[1] in setOf("PBKDF2WithHmacSHA256", "PBKDF2WithHmacSHA1"))
        require(parts[2] == ITERATIONS.toString())
        val salt = parts[3].decode(16)
        val expected = parts[4].decode(32)
        MessageDigest.isEqual(expected, derive(pin, salt, parts[1]))
    } catch (e: Exception) {
        false
    }

    /**
     * An until 50 seconds ahead gives 30000; an until in the past gives 0.
     */
    fun delay(now: Long, until: Long): Long = (until - now).coerceIn(0L, COOLDOWN_MS)

    private fun derive(pin: String, salt: ByteArray, algorithm: String): ByteArray {
        val chars = pin.toCharArray()
        val key = PBEKeySpec(chars, salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance(algorithm).generateSecret(key).encoded
        } finally {
            key.clearPassword()
        }
    }

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private fun String.decode(size: Int): ByteArray {
        // Accepts only lowercase hex of the exact length, which is what hex writes.
        require(length == size * 2 && all { it in '0'..'9' || it in 'a'..'f' })
        return ByteArray(size) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
