package com.dalletor.iptv

import com.dalletor.iptv.MainActivity.Channel

internal class RenderLibraryGuide(private val activity: MainActivity) {
    suspend operator fun invoke(
        channel: Channel,
        android: Boolean,
    ): List<GuideProgramme> {
        // The android flag is passed through unchanged to guideFor.
        return activity.guideFor(channel, android)
    }
}
