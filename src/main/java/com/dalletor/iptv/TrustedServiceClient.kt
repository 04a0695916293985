/*
 * Builds one shared OkHttpClient whose TLS server check accepts a chain if either the device's
 * default trust store or a single root certificate loaded from a raw resource validates it. get
 * returns a lazily created instance under the object's lock, so create runs once per process
 * unless it throws, in which case the next call tries again. create loads and fingerprints the
 * bundled certificate, wraps it in its own trust manager and merges that with the platform
 * manager. The merged manager goes into both the SSLContext and the client builder.
 */
package com.dalletor.iptv

import android.content.Context
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

object TrustedServiceClient {
    /**
     * Cached client, read and written only inside the synchronized block in get.
     */
    private var client: OkHttpClient? = null

    fun get(context: Context): OkHttpClient = synchronized(this) {
        client ?: create(context).also { client = it }
    }

    private fun create(context: Context): OkHttpClient {
        val platformFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm(),
        ).apply { init(null as KeyStore?) }
        // single() throws if the default factory yields zero X509TrustManagers or more than one,
        // so creation fails instead of picking one.
        val platformTrust = platformFactory.trustManagers.filterIsInstance<X509TrustManager>().single()
        val certificate = context.resources.openRawResource(R.raw.isrg_root_x1).use { input ->
            CertificateFactory.getInstance("X.509").generateCertificate(input) as X509Certificate
        }
        // Lowercase hex of the SHA-256 digest of the certificate's encoded bytes; each byte gives
        // two characters, so the string is 64 long.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded).joinToString("") { "%02x".format(it) }
        // check throws IllegalStateException on mismatch, so a replaced or altered resource aborts
        // create and get, and nothing is cached.
        check(fingerprint == "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6")
        // In-memory store, emptied by load(null, null), that holds only the bundled certificate as
        // a trusted entry.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("isrg-root-x1", certificate)
        }
        val extraFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }
        val extraTrust = extraFactory.trustManagers.filterIsInstance<X509TrustManager>().single()
        val trustManager = object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> =
                platformTrust.acceptedIssuers + extraTrust.acceptedIssuers

            // Client chains are judged only by the platform manager; the bundled root plays no
            // part here.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                platformTrust.checkClientTrusted(chain, authType)
            }

            // Trust either the device trust store or the bundled fallback root.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                try {
                    platformTrust.checkServerTrusted(chain, authType)
                } catch (platformError: CertificateException) {
                    // Only a CertificateException from the platform check falls through to the
                    // bundled root; other exceptions propagate unchanged.
                    try {
                        extraTrust.checkServerTrusted(chain, authType)
                    } catch (extraError: CertificateException) {
                        // Attaches the platform failure so the thrown exception carries both
                        // rejection reasons.
                        extraError.addSuppressed(platformError)
                        throw extraError
                    }
                }
            }
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        // Connect and read each wait at most 5 seconds, while callTimeout below caps the whole
        // call at 8 seconds.
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            // Hard wall-clock limit for a whole call.
            .callTimeout(8, TimeUnit.SECONDS)
            // Do not follow redirects that switch between HTTPS and HTTP.
            .followSslRedirects(false)
            .build()
    }
}
