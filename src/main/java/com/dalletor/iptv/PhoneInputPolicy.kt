package com.dalletor.iptv

object PhoneInputPolicy {
    /**
     * A licence key sent from the phone form: trimmed like LicenseClient.activate does, and null
     * when it is empty, longer than the form's 512 characters or holds control characters.
     */
    fun licenseInput(value: String): String? =
        value.trim().takeIf { it.isNotEmpty() && it.length <= 512 && it.none(Char::isISOControl) }
}
