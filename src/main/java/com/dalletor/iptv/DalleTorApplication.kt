package com.dalletor.iptv

import android.app.Application
import androidx.work.Configuration

/** Starts diagnostics, the main-thread watchdog and scheduled playlist refreshes. */
class DalleTorApplication : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this configuration, whether or not its start-up provider ran. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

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
