/*
 * Runs the activity's update check, flagged as user-initiated, as a suspendable action.
 */
package com.dalletor.iptv

class CheckUpdateAction(private val activity: MainActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.checkForUpdate(userInitiated = true)
    }
}
