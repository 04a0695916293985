/*
 * Holds process-wide refresh state: a shared mutex, an optional background-cancel callback and a
 * volatile playback flag.
 */
package com.dalletor.iptv

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex

object RefreshRuntime {
    val mutex = Mutex()
    val cancelBackground = AtomicReference<(() -> Unit)?>(null)
    @Volatile var playbackActive = false

    fun interruptBackground() {
        cancelBackground.get()?.let { it() }
    }
}
