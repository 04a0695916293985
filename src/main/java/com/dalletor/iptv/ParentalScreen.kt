package com.dalletor.iptv

import android.widget.EditText

/** The parental control screen: PIN setup or change, and hiding adult content. */
fun MainActivity.parentalMenu() {
    panel(t(R.string.parental_title))
}

internal fun MainActivity.changePin(old: EditText, password: EditText, password1: EditText, password2: EditText) {}

fun MainActivity.pinSavedConfirmation(done: () -> Unit) = done()
