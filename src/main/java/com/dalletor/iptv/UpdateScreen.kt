package com.dalletor.iptv

suspend fun MainActivity.checkForUpdate(userInitiated: Boolean = false) {}

fun MainActivity.installReadyUpdate() {}
