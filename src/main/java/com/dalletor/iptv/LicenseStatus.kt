/*
 * Pairs a status code with its optional license; only "ACTIVE" is active.
 */
package com.dalletor.iptv

data class LicenseStatus(
    val code: String,
    val license: PlayerLicense? = null
) {
    val active: Boolean get() = code == "ACTIVE"
}
