/*
 * Focuses the list row at index once a layout pass has produced it as a focusable view, then
 * unregisters itself; earlier passes just wait.
 */
package com.dalletor.iptv

import android.view.ViewTreeObserver

class FocusOnLayout(
    private val owner: LibraryView,
    private val index: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val row = owner.list.layoutManager?.findViewByPosition(index)
        if (row?.isFocusable == true) {
            owner.list.viewTreeObserver.removeOnGlobalLayoutListener(this)
            row.requestFocus()
        }
    }
}
