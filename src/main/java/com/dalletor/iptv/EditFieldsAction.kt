/*
 * Binds the activity and four password fields into a no-argument callback that forwards them to
 * MainActivity.handleEditFields.
 */
package com.dalletor.iptv

import android.widget.EditText

class EditFieldsAction(
    private val activity: MainActivity,
    private val old: EditText,
    private val password: EditText,
    private val password1: EditText,
    private val password2: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.handleEditFields(activity, old, password, password1, password2)
}
