/*
 * Schedules or cancels one uniquely named periodic playlist refresh job, based on the interval in
 * days stored in preferences.
 */
package com.dalletor.iptv

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object PlaylistRefreshScheduler {
    const val WORK = "dalletor-playlist-refresh"

    /**
     * Missing or invalid stored values resolve to 3 through the policy.
     */
    fun days(context: Context) = PlaylistRefreshPolicy.days(context.getSharedPreferences("refresh_policy", Context.MODE_PRIVATE).getInt("days", 3))

    fun schedule(context: Context): Operation {
        val work = WorkManager.getInstance(context)
        // Zero turns automatic refresh off by cancelling the named job.
        if (days(context) == 0) return work.cancelUniqueWork(WORK)
        // The job runs on a fixed daily period after a one-day initial delay and needs a connected
        // network and storage that is not low. UPDATE changes the existing work in place, and
        // retries back off exponentially starting at one hour.
        return work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, PeriodicWorkRequestBuilder<PlaylistRefreshWorker>(1, TimeUnit.DAYS).setInitialDelay(1, TimeUnit.DAYS).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresStorageNotLow(true).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.HOURS).build())
    }
}
