/*
 * Refreshes a TextView every second with the engine's diagnostic details, or with the preparing
 * text when they are blank, until the scope is cancelled.
 */
package com.dalletor.iptv

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class StreamInfoUpdater(
    private val text: TextView,
    private val activity: MainActivity
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            text.text = activity.engine?.diagnosticDetails.orEmpty().ifBlank { activity.t(R.string.preparing) }
            delay(1000)
        }
    }
}
