/*
 * Pure update rules: which download URLs are accepted, whether an update fits this device, and
 * whether to notify given a snooze.
 */
package com.dalletor.iptv

import java.net.URI

object UpdatePolicy {
    /**
     * Any URI parse error yields false. Port -1 means no explicit port.
     */
    fun trustedUrl(url: String): Boolean = runCatching {
        val parsed = URI(url)
        parsed.scheme == "https" && parsed.host == "updates.example" &&
            parsed.port in setOf(-1, 443) && parsed.userInfo == null && parsed.query == null && parsed.fragment == null &&
            parsed.rawPath.matches(Regex("^/dalletor-iptv-player-[A-Za-z0-9._-]+\\.apk$"))
    }.getOrDefault(false)

    fun available(update: AppUpdate, currentVersion: Int, deviceSdk: Int): Boolean =
        update.versionCode > currentVersion && update.minSdk <= deviceSdk && trustedUrl(update.apkUrl)

    fun notify(explicitCheckOrOpening: Boolean, snoozed: Boolean): Boolean = explicitCheckOrOpening || !snoozed

    /**
     * A snooze applies only to the exact version code snoozed, and only until its deadline.
     */
    fun snoozed(updateCode: Int, snoozedCode: Int, until: Long, now: Long): Boolean =
        updateCode == snoozedCode && until > now
}
