/*
 * Keeps a hashed parental PIN in shared preferences and limits attempts. Wrong entries are
 * counted, and after MAX_FAILURES a cooldown is enforced in memory on the monotonic clock and on
 * disk as a wall-clock time, so it also applies after a restart. When no PIN is set, hidden is
 * always true.
 */
package com.dalletor.iptv

import android.content.SharedPreferences
import android.os.SystemClock

class ParentalControl(private val prefs: SharedPreferences) {
    /**
     * The saved wall-clock deadline is clamped to at most COOLDOWN_MS and moved onto the
     * elapsed-realtime clock, so changing the system time can't stretch the wait.
     */
    private val deadline = SystemClock.elapsedRealtime() +
        ParentalPinPolicy.delay(
            System.currentTimeMillis(),
            prefs.getLong("parental_wait_until", 0L)
        )
    private var retryDeadline = deadline

    val configured: Boolean get() = !prefs.getString("parental_pin_v1", null).isNullOrBlank()
    val hidden: Boolean get() = !configured || (prefs.getBoolean("hide_adult", true) && !ParentalSession.adultVisible)
    fun setPin(pin: String) {
        val stored = ParentalPinPolicy.create(pin)
        // check throws when the synchronous commit fails.
        check(prefs.edit()
            .putString("parental_pin_v1", stored)
            .remove("parental_failures")
            .remove("parental_wait_until")
            .putBoolean("hide_adult", true)
            .commit()
        )
        retryDeadline = 0L
    }

    fun verify(pin: String): Result {
        if (SystemClock.elapsedRealtime() < retryDeadline) return Result.WAIT
        val encoded = prefs.getString("parental_pin_v1", null) ?: return Result.UNAVAILABLE
        if (ParentalPinPolicy.matches(pin, encoded)) {
            if (!prefs.edit().remove("parental_failures").remove("parental_wait_until").commit())
                return Result.UNAVAILABLE
            return Result.OK
        }
        val failures = prefs.getInt("parental_failures", 0) + 1
        if (failures >= ParentalPinPolicy.MAX_FAILURES) {
            // Set before the write, so this process keeps the cooldown even if the commit fails.
            // Example: four saved failures plus a wrong PIN makes five, resets the count to 0 and
            // answers WAIT for 30 seconds.
            retryDeadline = SystemClock.elapsedRealtime() + ParentalPinPolicy.COOLDOWN_MS
            if (!prefs.edit()
                    .putInt("parental_failures", 0)
                    .putLong("parental_wait_until", System.currentTimeMillis() + ParentalPinPolicy.COOLDOWN_MS)
                    .commit()
            ) return Result.UNAVAILABLE
            return Result.WAIT
        }
        return if (prefs.edit().putInt("parental_failures", failures).commit()) Result.WRONG
            else Result.UNAVAILABLE
    }

    enum class Result { OK, WRONG, WAIT, UNAVAILABLE }
}
