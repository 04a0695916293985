/*
 * Encrypts backups with AES-GCM, using a 256-bit key derived from a password by
 * PBKDF2-HMAC-SHA256. seal writes a 36-byte header made of the 8-byte magic, a 16-byte salt and a
 * 12-byte nonce, then the ciphertext followed by a 16-byte tag. The whole header is bound as AAD,
 * so a changed magic, salt or nonce makes open fail. open reads salt and nonce from fixed offsets,
 * so both methods must keep the same layout.
 */
package com.dalletor.iptv

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

object BackupCrypto {
    private val magic = "CHBKP001".toByteArray(Charsets.US_ASCII)
    private const val ITERATIONS = 600000
    const val MAX_PAYLOAD = 2 * 1024 * 1024
    const val HEADER_SIZE = 36
    /**
     * 36 + 2097152 + 16 = 2097204 bytes.
     */
    const val MAX_FILE = HEADER_SIZE + MAX_PAYLOAD + 16

    fun validPassword(password: CharArray): Boolean = password.size in 12..128

    private fun key(password: CharArray, salt: ByteArray): SecretKeySpec {
        require(validPassword(password))
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        return try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            // The raw derived bytes are zeroed after the key spec is built. The outer finally
            // clears the password held by spec even if derivation throws.
            try { SecretKeySpec(bytes, "AES") } finally { bytes.fill(0) }
        } finally { spec.clearPassword() }
    }

    fun seal(plain: ByteArray, password: CharArray): ByteArray {
        require(plain.size in 1..MAX_PAYLOAD)
        require(validPassword(password))
        // A fresh salt and nonce for each call give every backup its own key and nonce.
        val rng = SecureRandom()
        val salt = ByteArray(16).also(rng::nextBytes)
        val nonce = ByteArray(12).also(rng::nextBytes)
        val header = magic + salt + nonce
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, nonce))
        cipher.updateAAD(header)
        return header + cipher.doFinal(plain)
    }

    fun open(file: ByteArray, password: CharArray): ByteArray {
        // 53 is the smallest valid file: a 36-byte header, at least 1 payload byte and a 16-byte
        // tag.
        require(file.size in 53..MAX_FILE)
        require(validPassword(password))
        require(file.copyOfRange(0, 8).contentEquals(magic))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(password, file.copyOfRange(8, 24)), GCMParameterSpec(128, file.copyOfRange(24, 36)))
        cipher.updateAAD(file, 0, HEADER_SIZE)
        // doFinal checks the tag. A wrong password or altered bytes throw instead of returning
        // data.
        return cipher.doFinal(file, HEADER_SIZE, file.size - HEADER_SIZE)
    }
}
