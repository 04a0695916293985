/*
 * Wraps a string resource id in an IOException so that provider errors travel with network
 * failures, and maps any exception to a message resource.
 */
package com.dalletor.iptv

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

// Carries the string resource for the user-facing message.
class ProviderFailure(val text: Int) : IOException() {
    companion object {
        /**
         * ProviderFailure and the specific network types are all IOException subclasses, so they
         * must come before the generic IOException branch.
         */
        fun message(error: Exception) = when (error) {
            is ProviderFailure -> error.text
            is UnknownHostException -> R.string.provider_dns
            is SocketTimeoutException -> R.string.provider_timeout
            is SSLException -> R.string.provider_tls
            is IOException -> R.string.provider_network
            else -> R.string.load_failed
        }
    }
}
