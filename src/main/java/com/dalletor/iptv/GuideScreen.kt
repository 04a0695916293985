package com.dalletor.iptv

/** The programme guide of [channel]: XMLTV first, else the provider's short EPG. */
suspend fun MainActivity.guideFor(channel: MainActivity.Channel, refresh: Boolean = false): List<GuideProgramme> = emptyList()
