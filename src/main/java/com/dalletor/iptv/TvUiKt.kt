@file:JvmName("TvUiKt")

package com.dalletor.iptv

/**
 * Falls back in order: resumeKey, then url, then sourceId:seriesId.
 */
fun MainActivity.Channel.identity(): String = resumeKey.ifBlank { url.ifBlank { sourceId + ":" + seriesId } }
