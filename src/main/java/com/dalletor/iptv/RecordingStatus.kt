package com.dalletor.iptv

import android.content.Context

import androidx.annotation.StringRes

/** Keeps the string id and its arguments so live messages stay localizable if the language changes mid-recording. */
data class RecordingStatus(
    @StringRes val id: Int,
    val args: List<Any?> = emptyList(),
) {
    /**
     * Resolves against the given context, so the text follows the language in use when it is
     * shown.
     */
    fun text(context: Context) = context.getString(id, *args.toTypedArray())
}
