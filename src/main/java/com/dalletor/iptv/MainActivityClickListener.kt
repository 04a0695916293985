package com.dalletor.iptv

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Every click, whatever view it came from, goes to handleConfirmClick with the clicked view. The
 * Ref.BooleanRef flags are shared boxes, so the handler's changes reach the creating scope.
 */
class MainActivityClickListener(
    private val phone: Ref.BooleanRef,
    private val fullName: EditText,
    private val activity: MainActivity,
    private val create: LinearLayout,
    private val password: Ref.BooleanRef,
    private val unlock: Button,
    private val update: Button,
    private val close: Button,
    private val cancel: Button,
) : View.OnClickListener {
    override fun onClick(clicked: View) = MainActivity.handleConfirmClick(
        phone,
        fullName,
        activity,
        create,
        password,
        unlock,
        update,
        close,
        cancel,
        clicked,
    )
}
