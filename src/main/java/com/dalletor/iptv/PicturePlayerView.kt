package com.dalletor.iptv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.roundToInt

/**
 * A PlayerView that applies a [PictureMode]. FIT, ZOOM and STRETCH are the view's own resize
 * modes; WIDE and CLASSIC shrink the video frame to the largest centred 16:9 or 4:3 box and
 * stretch the picture into it.
 */
@OptIn(UnstableApi::class)
class PicturePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerView(context, attrs, defStyleAttr) {
    var mode = PictureMode.FIT
        set(value) {
            field = value
            resizeMode = when (value) {
                PictureMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                PictureMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ratio = when (mode) {
            PictureMode.WIDE -> 16f / 9f
            PictureMode.CLASSIC -> 4f / 3f
            else -> 0f
        }
        // The content frame is centred by the player layout, so only its size changes here. For
        // example, a 1920 × 1080 view in CLASSIC gives a 1440 × 1080 frame.
        findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)?.layoutParams?.let { params ->
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            if (ratio == 0f || width == 0 || height == 0) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
            } else if (width / ratio <= height) {
                params.width = width
                params.height = (width / ratio).roundToInt()
            } else {
                params.width = (height * ratio).roundToInt()
                params.height = height
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
