package com.dalletor.iptv

import android.app.Application

/** Starts diagnostics, the main-thread watchdog and scheduled playlist refreshes. */
class DalleTorApplication : Application() {
    /**
     * Diagnostics is initialized before the watchdog and refresh scheduling start.
     */
    override fun onCreate() {
        super.onCreate()
        Diagnostics.initialize(this)
        MainThreadWatchdog.start(this)
        PlaylistRefreshScheduler.schedule(this)
    }
}
