/*
 * Manages D-pad focus for TV screens built from ordinary view trees. path records where focus sits
 * as child indexes from a root down, and initial later walks the same indexes to restore it,
 * falling back to the view already focused or the first actionable leaf. initial defers its work
 * with post and then a pre-draw listener that waits for window focus; it styles compound buttons,
 * can chain up/down focus through the leaves, and requests focus. actionable, first and
 * verticalOrder share one rule: only shown, enabled, focusable non-group views take focus.
 */
package com.dalletor.iptv

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import kotlin.math.max
import kotlin.math.min

object TvFocus {
    /**
     * Returns null when nothing under root is focused, when root itself holds focus, or when a
     * parent on the way up is not a ViewGroup. Example: focus in child 2 of root's child 1
     * collects [2, 1] while climbing and returns [1, 2].
     */
    fun path(root: View): List<Int>? {
        val current = root.findFocus() ?: return null
        if (current === root) return null
        val result = mutableListOf<Int>()
        var view: View = current
        while (view !== root) {
            val parent = view.parent as? ViewGroup ?: return null
            result += parent.indexOfChild(view)
            view = parent
        }
        // The indexes were gathered leaf-first, so reversing gives root-first order for the walk
        // in initial.
        return result.asReversed()
    }

    /**
     * Visits the whole tree but changes only CompoundButtons, giving them the form input
     * background, no tint, touch-mode focusability and a 40dp minimum height.
     */
    private fun prepare(node: View) {
        if (node is CompoundButton) {
            node.background = TvFormUi.inputBackground(node.context)
            node.backgroundTintList = null
            node.isFocusableInTouchMode = true
            node.minHeight = TvUi.dp(node.context, 40)
        }
        if (node is ViewGroup) {
            for (i in 0 until node.childCount) {
                prepare(node.getChildAt(i))
            }
        }
    }

    /**
     * ViewGroups are excluded, so only leaves count even when a container is focusable.
     */
    internal fun actionable(view: View): Boolean = view.isFocusable && view.isEnabled && view.isShown && view !is ViewGroup

    /**
     * Depth-first pre-order search for the first actionable leaf; a hidden or disabled group cuts
     * off its whole subtree.
     */
    internal fun first(view: View): View? {
        if (!view.isShown || !view.isEnabled) return null
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                first(view.getChildAt(i))?.let { return it }
            }
        }
        return view.takeIf { actionable(it) }
    }

    internal fun verticalOrder(root: View) {
        val result = mutableListOf<View>()

        fun visit(view: View) {
            if (!view.isShown || !view.isEnabled) return
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) visit(view.getChildAt(i))
            } else if (actionable(view)) {
                result += view
            }
        }

        visit(root)
        // nextFocusUpId and nextFocusDownId need real ids, so leaves without one get a generated
        // id.
        result.forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
        // Each leaf links to its neighbours, and the ends link to themselves so focus stops there.
        // With leaves A, B, C: A goes up to A and down to B, B goes to A and C, C goes up to B and
        // down to C.
        result.forEachIndexed { index, view ->
            view.nextFocusUpId = result[max(index - 1, 0)].id
            view.nextFocusDownId = result[min(index + 1, result.lastIndex)].id
        }
    }

    fun initial(root: View, preferred: List<Int>? = null, vertical: Boolean = false) {
        // Runs after pending layout work; a root detached by then is skipped.
        root.post {
            if (!root.isAttachedToWindow) return@post
            prepare(root)
            root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Keep the listener until the window has focus.
                    if (!root.hasWindowFocus()) return true
                    if (root.viewTreeObserver.isAlive) {
                        // Removed only once window focus exists, so the steps below run a single
                        // time.
                        root.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    if (vertical) verticalOrder(root)
                    // Follows the preferred indexes from root; an out-of-range index or a step
                    // through a non-group gives null, and the final view must be actionable.
                    val restored = preferred?.fold<Int, View?>(root) { parent, index ->
                        (parent as? ViewGroup)?.takeIf { index in 0 until it.childCount }?.getChildAt(index)
                    }?.takeIf { actionable(it) }
                    val target = restored
                        ?: root.findFocus()?.takeIf { actionable(it) }
                        ?: first(root)
                    target?.let {
                        // Focusable in touch mode so requestFocus succeeds even while the device
                        // is in touch mode.
                        it.isFocusableInTouchMode = true
                        it.requestFocus()
                    }
                    // Returning true lets the current frame draw.
                    return true
                }
            })
            // Schedules a draw so the pre-draw listener fires even if nothing else changes.
            root.invalidate()
        }
    }
}
