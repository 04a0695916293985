package com.dalletor.iptv

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.CancellationException

/** Runs the speed test with live progress; the runner is always cancelled and the start button re-enabled afterwards. */
internal suspend fun MainActivity.runSpeedTest(
    runner: NetworkSpeedTest, resultView: TextView, start: Button, progress: ProgressBar
) {
    try {
        // Progress arrives through the callback and is posted to the UI thread before the views
        // are touched.
        val result = runner.run { percent ->
            runOnUiThread { progress.progress = percent; resultView.text = "$percent%" }
        }
        // Bytes are divided by 1,000,000 to give megabytes, so 25,000,000 bytes shows as 25.0.
        resultView.text = t(
            R.string.speed_result, result.downloadMbps, result.latencyMs,
            result.jitterMs, result.downloadedBytes / 1_000_000.0
        ) + if (result.partial) "\n" + t(R.string.speed_partial) else ""
    } catch (cancelled: CancellationException) {
        throw cancelled // cancellation propagates instead of being reported as a failure
    } catch (_: Exception) {
        resultView.text = t(R.string.speed_failed)
    } finally {
        // This runs after success, failure and cancellation, so the button is never left disabled.
        runner.cancel(); start.isEnabled = true
    }
}
