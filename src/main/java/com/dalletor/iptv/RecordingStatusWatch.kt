/*
 * Shows each emitted recording status as localized text in the given view.
 */
package com.dalletor.iptv

import android.widget.TextView

suspend fun watchRecordingStatus(state: TextView, activity: MainActivity) {
    RecordingService.status.collect { state.text = it.text(activity) }
}
