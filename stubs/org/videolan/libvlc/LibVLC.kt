/*
 * Stands in for LibVLC (org.videolan:libvlc-all), the VLC engine's instance, whose native library
 * cannot load on this JVM. Nothing is decoded here: MediaPlayer keeps a renderer's state (media,
 * play and pause, time, length, rate, tracks) and sends its events, so the callers' code runs.
 */
package org.videolan.libvlc

import android.content.Context

@Suppress("UNUSED_PARAMETER")
class LibVLC(context: Context, options: List<String>) {
    fun release() = Unit
}
