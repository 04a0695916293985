/*
 * Suspends until the activity's catalogue is ready and only then enables the backup button.
 */
package com.dalletor.iptv

import android.widget.Button

class EnableBackupAction(
    private val activity: MainActivity,
    private val backup: Button,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.catalogueReady.await()
        backup.isEnabled = true
    }
}
