/*
 * Describes one available update build; publishedEpoch is 0 when not supplied.
 */
package com.dalletor.iptv

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val sha256: String,
    val publishedEpoch: Long = 0L
)
