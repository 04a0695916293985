/*
 * Supplies the UI's regular and bold typefaces: for languages starting with "zh" it returns the
 * system sans-serif face, otherwise it loads the bundled asset font once and caches it.
 */
package com.dalletor.iptv

import android.content.Context
import android.graphics.Typeface

object UiTypeface {
    private var regular: Typeface? = null
    private var semibold: Typeface? = null

    @Synchronized
    fun regular(context: Context): Typeface = if (AppLanguage.selected(context).startsWith("zh")) Typeface.create("sans-serif", Typeface.NORMAL) else regular ?: Typeface.createFromAsset(context.assets, "fonts/Poppins-Regular.ttf").also { regular = it }

    /**
     * The bold variant uses the semibold asset, cached in its own field.
     */
    @Synchronized
    fun bold(context: Context): Typeface = if (AppLanguage.selected(context).startsWith("zh")) Typeface.create("sans-serif", Typeface.BOLD) else semibold ?: Typeface.createFromAsset(context.assets, "fonts/Poppins-SemiBold.ttf").also { semibold = it }
}
