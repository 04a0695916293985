@file:JvmName("AppLanguageKt")

package com.dalletor.iptv

import android.content.Context

fun Context.t(id: Int, vararg args: Any): String = getString(id, *args)

/**
 * Exhaustive when: a new BufferMode will not compile until it is mapped here.
 */
val BufferMode.titleRes: Int
    get() = when (this) {
        BufferMode.AUTO -> R.string.mode_auto
        BufferMode.FAST -> R.string.mode_fast
        BufferMode.STABLE -> R.string.mode_stable
    }
