/*
 * Builds dark-themed drawables and single-line text fields for TV forms. inputBackground supplies
 * the highlighted versus normal look used by input and by TvFocus for compound buttons. input
 * gives each field a fresh id, which labeled relies on to link a caption through labelFor before
 * adding the caption and then the field to the parent.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.math.ceil

object TvFormUi {
    fun panel(context: Context): GradientDrawable = GradientDrawable().apply {
        setColor(0xFF0C1423.toInt())
        cornerRadius = TvUi.dp(context, 14).toFloat()
        setStroke(TvUi.dp(context, 1), 0xFF25374D.toInt())
    }

    /**
     * StateListDrawable uses the first matching entry, so the empty catch-all state must stay
     * last; focused and pressed share the highlighted shape. Each call builds new drawables, so
     * views never share one instance.
     */
    fun inputBackground(context: Context): StateListDrawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(context, true))
        addState(intArrayOf(android.R.attr.state_pressed), shape(context, true))
        addState(intArrayOf(), shape(context, false))
    }

    private fun shape(context: Context, focused: Boolean): GradientDrawable = GradientDrawable().apply {
        setColor(if (focused) 0xFF12253B.toInt() else 0xFF080F1B.toInt())
        cornerRadius = TvUi.dp(context, 9).toFloat()
        // Focused border is 2dp cyan, otherwise 1dp in the muted border colour.
        setStroke(TvUi.dp(context, if (focused) 2 else 1), if (focused) TvUi.CYAN else 0xFF304258.toInt())
    }

    fun input(context: Context, label: String, secret: Boolean = false) =
        EditText(context).apply {
            id = View.generateViewId()
            hint = label
            contentDescription = label
            isSingleLine = true
            // Secret fields get the password variation; others instead turn off suggestions.
            inputType = InputType.TYPE_CLASS_TEXT or
                if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextColor(Color.WHITE)
            setHintTextColor(TvUi.MUTED)
            textSize = 15f
            typeface = UiTypeface.regular(context)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            includeFontPadding = true
            setPadding(TvUi.dp(context, 14), TvUi.dp(context, 10), TvUi.dp(context, 14), TvUi.dp(context, 10))
            // Takes the larger of 48dp and the font's full height rounded up plus vertical
            // padding. Example at density 1: metrics spanning 20.3 px plus 20 px padding need 41
            // px, so the 48 px floor wins.
            minHeight = kotlin.math.max(
                TvUi.dp(context, 48),
                ceil(paint.fontMetrics.let { it.bottom - it.top }).toInt() + paddingTop + paddingBottom,
            )
            background = inputBackground(context)
            backgroundTintList = null
            // Full parent width, height wrapping the content.
            layoutParams = LinearLayout.LayoutParams(-1, -2)
                .apply { bottomMargin = TvUi.dp(context, 10) }
            // The IME action key moves to the next field rather than finishing.
            imeOptions = EditorInfo.IME_ACTION_NEXT
        }

    fun labeled(parent: LinearLayout, label: String, input: EditText) {
        val context = parent.context
        parent.addView(TvUi.text(context, label, 12f, true).apply {
            setTextColor(TvUi.MUTED)
            // Ties the caption to the field so accessibility services announce it as that field's
            // label.
            labelFor = input.id
            setPadding(0, 0, 0, TvUi.dp(context, 4))
        })
        parent.addView(input)
    }
}
