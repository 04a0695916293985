package com.dalletor.iptv

import com.dalletor.iptv.MainActivity.Channel

internal class RenderLibraryGuide(private val activity: MainActivity) {
    suspend operator fun invoke(
        channel: Channel,
        archive: Boolean,
    ): List<GuideProgramme> {
        // The archive flag is passed through unchanged to guideFor.
        return activity.guideFor(channel, archive)
    }
}
