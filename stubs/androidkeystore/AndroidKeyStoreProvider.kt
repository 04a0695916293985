/*
 * Stands in for the device's keystore, the "AndroidKeyStore" JCA provider that Android's system
 * supplies and this JVM has not. It registers only a KeyStore service holding AES-256 keys in
 * memory (for this process's lifetime), each made on first use of its alias, so that
 * androidx.security-crypto's MasterKey and EncryptedSharedPreferences, and Tink under them, run for
 * real. No KeyGenerator is registered: the JVM refuses unsigned providers for it, and MasterKey
 * generates nothing when the alias exists. Install with Security.addProvider before the app runs.
 */
package androidkeystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.spec.SecretKeySpec

@Suppress("DEPRECATION")
class AndroidKeyStoreProvider : Provider("AndroidKeyStore", 1.0, "In-memory stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Spi::class.java.name)
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key =
            keys.getOrPut(alias) { SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES") }

        override fun engineContainsAlias(alias: String): Boolean {
            engineGetKey(alias, null)
            return true
        }

        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }

        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        // Only secret keys are held: no certificates, no encoded entries, no file to store.
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private companion object {
        val keys = ConcurrentHashMap<String, Key>()
    }
}
