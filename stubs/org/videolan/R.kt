/*
 * Stands in for libvlc's R class (org.videolan:libvlc-all): the ids of the video views that
 * MediaPlayer.attachViews puts into a VLCVideoLayout. The AAR is not used: see LibVLC.
 */
package org.videolan

import android.view.View

object R {
    object id {
        val surface_video = View.generateViewId()
        val texture_video = View.generateViewId()
    }
}
