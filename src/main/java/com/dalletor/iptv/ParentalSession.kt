/*
 * Holds process-wide parental unlock flags in memory only. background drops authorization but
 * leaves adult content visible, while lock clears both.
 */
package com.dalletor.iptv

object ParentalSession {
    var authorized = false
        private set
    var adultVisible = false
        private set
    var revision = 0
        private set

    fun background() {
        authorized = false
    }

    fun authorize() {
        authorized = true
    }

    fun showAdult() {
        authorized = true
        adultVisible = true
    }

    fun lock() {
        // revision advances only when lock actually changes state.
        if (authorized || adultVisible) revision++
        authorized = false
        adultVisible = false
    }
}
