package com.dalletor.iptv

import android.widget.EditText

internal fun MainActivity.changePin(old: EditText, password: EditText, password1: EditText, password2: EditText) {}

fun MainActivity.pinSavedConfirmation(done: () -> Unit) = done()
