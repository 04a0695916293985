package com.dalletor.iptv

/**
 * How the video fills the screen: FIT shows the whole picture, ZOOM crops to fill, STRETCH
 * distorts to fill, WIDE and CLASSIC force a 16:9 or 4:3 frame.
 */
enum class PictureMode { FIT, ZOOM, STRETCH, WIDE, CLASSIC }
