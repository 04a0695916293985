/*
 * Position over duration, clamped to 0..1; a non-positive duration gives 0.
 */
package com.dalletor.iptv

data class WatchProgress(val position: Long, val duration: Long) {
    val fraction: Float get() = if (duration > 0) (position.toDouble() / duration).toFloat().coerceIn(0f, 1f) else 0f
}
