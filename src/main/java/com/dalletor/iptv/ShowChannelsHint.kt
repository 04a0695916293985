/*
 * Shows a 32dp progress indicator in the shell's top-end corner, inset 14dp from the top and end
 * edges.
 */
package com.dalletor.iptv

import android.widget.FrameLayout
import android.widget.ProgressBar
import kotlinx.coroutines.delay

suspend fun showChannelsHint(activity: MainActivity, indicator: ProgressBar) {
    // The indicator appears only after 300 ms, and if the coroutine is cancelled during this wait,
    // it is never added.
    delay(300)
    activity.shell.addView(
        indicator,
        FrameLayout.LayoutParams(
            TvUi.dp(activity, 32),
            TvUi.dp(activity, 32),
            android.view.Gravity.TOP or android.view.Gravity.END
        ).apply { setMargins(0, TvUi.dp(activity, 14), TvUi.dp(activity, 14), 0) }
    )
}
