/*
 * Stands in for libvlc's Media: a stream or file to play. The stand-in opens and parses nothing
 * (see LibVLC), so the tracks that parsing would find are a plain list that tests fill.
 */
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.IMedia
import java.io.FileDescriptor

@Suppress("UNUSED_PARAMETER")
class Media {
    constructor(libVLC: LibVLC, uri: Uri)
    constructor(libVLC: LibVLC, fd: FileDescriptor)

    val tracks = mutableListOf<IMedia.Track>()
    val trackCount get() = tracks.size

    fun getTrack(index: Int) = tracks[index]

    // Demuxer and decoder options only steer the native engine.
    fun addOption(option: String) = Unit

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) = Unit

    // Reference counting only matters to the native engine.
    fun release() = Unit
}
