/*
 * Pure boolean rules for playlist onboarding: an install counts as new only when it has neither a
 * PIN nor any sources.
 */
package com.dalletor.iptv

internal object PlaylistOnboardingPolicy {
    fun newInstallation(
        pinConfigured: Boolean,
        hasSources: Boolean,
    ): Boolean = !pinConfigured && !hasSources

    /**
     * Readiness needs all six conditions at once, so any false input, a pending trial notice or an
     * open modal blocks it.
     */
    fun ready(
        foreground: Boolean,
        onHome: Boolean,
        pinConfigured: Boolean,
        accessActive: Boolean,
        trialNeedsNotice: Boolean,
        modalShowing: Boolean,
    ): Boolean =
        foreground &&
            onHome &&
            pinConfigured &&
            accessActive &&
            !trialNeedsNotice &&
            !modalShowing
}
