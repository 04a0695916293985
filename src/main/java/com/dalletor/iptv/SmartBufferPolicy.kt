/*
 * Turns a buffer mode, a trouble flag and a user-chosen seconds value into millisecond buffer
 * profiles. It also derives player-specific values: a live offset, a LibVLC cache and prefetch
 * size, and memory and disk cache limits.
 */
package com.dalletor.iptv

internal object SmartBufferPolicy {
    val bufferSeconds = listOf(0, 2, 5, 10, 15, 20, 30, 60)

    /**
     * A saved 0, a missing value or a value outside the list all become 60.
     */
    fun initialSeconds(saved: Int?): Int = saved.takeIf { it != 0 && it in bufferSeconds } ?: 60
    fun selectedSeconds(value: Int): Int = value.takeIf { it in bufferSeconds } ?: 0

    fun profile(mode: BufferMode, troubled: Boolean = false, seconds: Int = 0): BufferProfile {
        val base = defaultProfile(mode, troubled)
        val selected = selectedSeconds(seconds)
        if (selected == 0) return base
        val max = selected * 1_000
        // A non-zero choice caps the base start and resume times at that many milliseconds and
        // uses the cap as the second argument. The first argument is at least three quarters of
        // the cap, so choosing 2 seconds gives 2,000 and at least 1,500.
        return BufferProfile(maxOf(selected * 3_000 / 4, maxOf(base.startMs.coerceAtMost(max), base.resumeMs.coerceAtMost(max))), max, base.startMs.coerceAtMost(max), base.resumeMs.coerceAtMost(max))
    }

    /**
     * Whatever the profile's resume time is, the live offset stays between 2,000 and 5,000 ms.
     */
    fun liveOffsetMs(mode: BufferMode, troubled: Boolean, seconds: Int): Long =
        profile(mode, troubled, seconds).resumeMs.coerceIn(2_000, 5_000).toLong()

    fun libVlcCacheMs(mode: BufferMode, seconds: Int): Int = profile(mode, seconds = seconds).startMs
    /**
     * Takes the smaller of two limits: the memory budget in KiB, capped at 16,384, and 256 KiB per
     * whole second of maxMs. For example, a 48 MiB budget and a maxMs of 10,000 give min(16,384,
     * 2,560) = 2,560.
     */
    fun libVlcPrefetchKiB(mode: BufferMode, seconds: Int, memoryBudgetBytes: Int): Int =
        minOf((memoryBudgetBytes.toLong() / 1024).coerceIn(0L, (32 * 1024 / 2).toLong()), profile(mode, seconds = seconds).maxMs.toLong() / 1_000 * 256).toInt()

    private fun defaultProfile(mode: BufferMode, troubled: Boolean): BufferProfile = when (mode) {
        BufferMode.FAST   -> BufferProfile( 5_000,  15_000, 1_000, 2_000)
        BufferMode.STABLE -> BufferProfile(30_000,  60_000, 1_500, 3_000)
        // When troubled, AUTO uses the STABLE profile.
        BufferMode.AUTO   -> if (troubled) defaultProfile(BufferMode.STABLE, false) else BufferProfile(15_000, 40_000, 1_500, 3_000)
    }

    fun memoryTargetBytes(lowRam: Boolean): Int = if (lowRam) 16 * 1024 * 1024 else 48 * 1024 * 1024
    /**
     * Subtracts a 24 MiB reserve from the free heap, takes the smallest of the base target, a
     * tenth of max heap and half the remainder, then clamps to 4–48 MiB. For example, max 256 MiB
     * and used 100 MiB leave 132 MiB free, giving min(48, 25.6, 66) ≈ 25.6 MiB.
     */
    fun memoryTargetBytes(lowRam: Boolean, maxHeap: Long, usedHeap: Long): Int {
        val freeHeap = (maxHeap - usedHeap - 24 * 1024 * 1024L).coerceAtLeast(0L)
        return minOf(memoryTargetBytes(lowRam).toLong(), minOf(maxHeap / 10, freeHeap / 2)).coerceIn(4L * 1024 * 1024, 48L * 1024 * 1024).toInt()
    }
    fun cacheMiB(value: Int): Int = if (value in setOf(0, 128, 256, 512)) value else 256
}
