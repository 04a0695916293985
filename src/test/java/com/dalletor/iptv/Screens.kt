package com.dalletor.iptv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

/** Test helpers: walk a screen's views, find them by text or description, let work finish. */
object Screens {
    fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    fun texts(view: View): List<String> = all(view).mapNotNull { (it as? TextView)?.text?.toString() ?: it.contentDescription?.toString() }

    fun find(view: View, label: String): View = all(view).firstOrNull {
        (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString()?.startsWith(label) == true
    } ?: error("No view labelled '$label' in ${texts(view)}")

    /** Runs the main looper until [done] holds, letting IO work finish in between. */
    fun await(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
