/*
 * Stands in for libvlc's VLCVideoLayout, the frame that holds the video view; the stand-in
 * MediaPlayer.attachViews puts a SurfaceView or TextureView into it. See LibVLC.
 */
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)
