/*
 * Hands out doubling retry delays of 1, 2, 4, 8 and 16 seconds, then null until reset.
 */
package com.dalletor.iptv

internal class RetryBudget {
    var attempts = 0
        private set

    fun nextDelayMs(): Long? {
        if (attempts >= 5) return null
        return (1_000L shl attempts).also { attempts += 1 }
    }

    fun reset() { attempts = 0 }
}
