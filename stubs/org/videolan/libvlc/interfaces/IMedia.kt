/*
 * Stands in for libvlc's IMedia interface: only its Track type (an elementary stream of a Media)
 * is used. See LibVLC for why libvlc itself is not.
 */
package org.videolan.libvlc.interfaces

interface IMedia {
    class Track(val type: Int, val id: Int, val language: String?) {
        object Type {
            const val Audio = 0
            const val Video = 1
            const val Text = 2
        }
    }
}
