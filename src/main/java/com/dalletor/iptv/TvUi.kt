/*
 * Provides shared TV styling: colour constants, dp conversion, focus-aware backgrounds, and
 * helpers that build text views and buttons or wire focus backgrounds onto views. glass chooses
 * between a sprite drawable and a flat rounded rectangle according to VisualStyle.original, and
 * selector combines glass variants by view state.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

object TvUi {
    const val BG = 0xFF000000.toInt()
    /**
     * This is a getter, so it is read again on every access and follows changes to VisualStyle.
     */
    val CYAN: Int get() = if (VisualStyle.original) VisualStyle.palette.accent else 0xFF45CEFF.toInt()
    const val PANEL = 0xFF101E37.toInt()
    const val MUTED = 0xFF9EAFC8.toInt()
    fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
    fun glass(accent: Int = PANEL, focused: Boolean = false): Drawable = if (VisualStyle.original) GlassSpriteDrawable(accent, focused) else GradientDrawable().apply {
        setColor(if (focused) 0xFF303030.toInt() else 0xFF101010.toInt())
        cornerRadius = 14f
        // The corner radius and stroke width here are raw pixels, not dp.
        setStroke(if (focused) 3 else 1, if (focused) Color.WHITE else 0xFF505050.toInt())
    }
    fun selector(accent: Int = PANEL): StateListDrawable = StateListDrawable().apply {
        // StateListDrawable takes the first matching entry, so focus outranks pressed and
        // selected, and the empty state set must stay last as the fallback.
        addState(intArrayOf(android.R.attr.state_focused), glass(accent, true))
        addState(intArrayOf(android.R.attr.state_pressed), glass(accent, true))
        addState(intArrayOf(android.R.attr.state_selected), glass(0xFF123D61.toInt(), false))
        addState(intArrayOf(), glass(accent, false))
    }
    fun text(context: Context, value: String, size: Float = 16f, bold: Boolean = false) = TextView(context).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); typeface = if (bold) UiTypeface.bold(context) else UiTypeface.regular(context)
    }
    fun button(context: Context, value: String, action: () -> Unit) = Button(context).apply {
        isFocusable = true; isFocusableInTouchMode = true; text = value; isAllCaps = false; textSize = 14f; setTextColor(Color.WHITE); typeface = UiTypeface.bold(context)
        background = selector(); backgroundTintList = null; minHeight = dp(context, 44); minimumHeight = dp(context, 44); setPadding(dp(context, 18), dp(context, 8), dp(context, 18), dp(context, 8)); gravity = Gravity.CENTER
        setOnClickListener { action() }
        stateListAnimator = null
    }
    fun focus(view: View) {
        view.isFocusable = true
        view.isFocusableInTouchMode = false
        // Replaces any earlier focus listener on the view and sets a new glass background on every
        // focus change.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = glass(focused = hasFocus)
            v.elevation = 0f
        }
    }
}

/**
 * Falls back from resumeKey to url to sourceId:seriesId, using each only when the earlier ones are
 * blank; with resumeKey and url blank, sourceId "s" and seriesId "9" give "s:9".
 */
fun MainActivity.Channel.identity(): String = resumeKey.ifBlank { url.ifBlank { sourceId + ":" + seriesId } }
