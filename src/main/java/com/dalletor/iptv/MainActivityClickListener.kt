/*
 * Forwards every click to MainActivity.handleConfirmClick along with the key field, the screen,
 * the four buttons and the clicked view. The changing and busy flags are Ref.BooleanRef holders,
 * so they stay shared and mutable across clicks.
 */
package com.dalletor.iptv

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class MainActivityClickListener(
    private val changing: Ref.BooleanRef,
    private val key: EditText,
    private val activity: MainActivity,
    private val screen: LinearLayout,
    private val busy: Ref.BooleanRef,
    private val activate: Button,
    private val change: Button,
    private val qr: Button,
    private val refresh: Button,
) : View.OnClickListener {
    override fun onClick(clicked: View) = MainActivity.handleConfirmClick(
        changing,
        key,
        activity,
        screen,
        busy,
        activate,
        change,
        qr,
        refresh,
        clicked,
    )
}
