package com.dalletor.iptv

/** Initializes the entitlement, then shows the license form if the trial expired or refreshes the dashboard. */
suspend fun MainActivity.checkTrialStatus() {
    val status = licenses.initializeEntitlement()
    // An expired trial forces the license form; otherwise home is redrawn only while the dashboard
    // is showing.
    if (status.code == "TRIAL_EXPIRED") licenseForm() else if (onDashboard) home()
    showTrialNotice()
    maybeOpenPlaylistSetup()
}
