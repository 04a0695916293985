/*
 * Derives the activation form state: an active, non-trial license that is not being changed counts
 * as activated, which disables entry and submit and enables change, while busy disables all three.
 */
package com.dalletor.iptv

internal object LicenseActivationUiPolicy {
    data class State(
        val activated: Boolean,
        val entryEnabled: Boolean,
        val submitEnabled: Boolean,
        val changeEnabled: Boolean
    )

    fun state(active: Boolean, trial: Boolean, changing: Boolean, busy: Boolean): State {
        val activated = active && !trial && !changing
        return State(
            activated = activated,
            entryEnabled = !activated && !busy,
            submitEnabled = !activated && !busy,
            changeEnabled = activated && !busy
        )
    }
}
