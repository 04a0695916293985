package com.dalletor.iptv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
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

    /** Starts MainActivity and lets its start settle: the refused trial's form and notice give way to the home. */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also(::settle)

    fun settle(activity: MainActivity) {
        await { activity.catalogueReady.isCompleted && activity.lifecycleScope.coroutineContext.job.children.none { it.isActive } }
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        if (!activity.onDashboard) activity.home()
    }
}
