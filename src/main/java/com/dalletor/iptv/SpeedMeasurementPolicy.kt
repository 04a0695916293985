/*
 * Turns measured transfers into speed figures: bandwidth drops unusable transfers, converts each
 * to Mbps and takes the 90th percentile via percentile, while jitter averages the gaps between
 * consecutive delays.
 */
package com.dalletor.iptv

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

object SpeedMeasurementPolicy {
    val stages = listOf(1_000_000 to 3, 4_000_000 to 3, 16_000_000 to 3, 32_000_000 to 1)
    const val MAX_BYTES = 96_000_000L
    const val MAX_DURATION_MS = 45_000L

    data class Transfer(val bytes: Long, val elapsedMs: Double) {
        /**
         * Bits per millisecond divided by 1000 gives Mbps, so 1,000,000 bytes in 1000 ms is 8.0.
         */
        val mbps get() = bytes * 8.0 / (elapsedMs * 1000.0)
        val usable get() = bytes >= 1_000_000 && elapsedMs >= 100.0 && elapsedMs.isFinite()
    }

    // Linear interpolation between the two closest ranks of the sorted values.
    fun percentile(values: List<Double>, p: Double): Double {
        require(values.isNotEmpty() && values.all { it.isFinite() && it >= 0.0 } && p in 0.0..1.0)
        val s = values.sorted()
        val r = p * (s.lastIndex)
        // With five values and p 0.9, r is 3.6, so the result lies 60% of the way from s[3] to
        // s[4].
        val low = floor(r).toInt(); val high = ceil(r).toInt(); val f = r - low
        return s[low] + (s[high] - s[low]) * f
    }

    fun jitter(delays: List<Double>): Double {
        require(delays.size >= 2); return delays.zipWithNext { a, b -> abs(a - b) }.average()
    }

    fun bandwidth(transfers: List<Transfer>): Double {
        val usable = transfers.filter(Transfer::usable)
        if (usable.size < 2) throw IllegalArgumentException("SPEED_INSUFFICIENT_SAMPLES")
        return percentile(usable.map(Transfer::mbps), .9)
    }
}
