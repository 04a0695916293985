/*
 * Runs a suspending block and shows any non-cancellation exception as a translated
 * provider-failure status.
 */
package com.dalletor.iptv

import java.util.concurrent.CancellationException

internal class RunLoad(private val activity: MainActivity, private val block: suspend () -> Unit) {
    suspend operator fun invoke() {
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation still propagates instead of appearing as an error.
            throw cancelled
        } catch (failure: Exception) {
            activity.status(
                activity.t(ProviderFailure.message(failure)),
            )
        }
    }
}
