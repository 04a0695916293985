/*
 * Captures the source being edited, which may be null, together with its form widgets, so that a
 * later no-argument call hands them to MainActivity.handleSourceSave.
 */
package com.dalletor.iptv

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class SourceSaveAction(
    private val activity: MainActivity,
    private val source: PlaylistSource?,
    private val form: LinearLayout,
    private val name: EditText,
    private val type: Button,
    private val value: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.handleSourceSave(activity, source, form, name, type, value)
}
