/*
 * Pre-draw listener that marks a library open's layout and first_frame phases, then finishes the
 * trace with the content size and busyAtClick.
 */
package com.dalletor.iptv

import android.view.ViewTreeObserver
import com.dalletor.iptv.MainActivity.Channel
import kotlin.jvm.internal.Ref

class RenderLibraryPreDraw(
    private val library: Ref.ObjectRef<LibraryView?>,
    private val open: PerfTrace.LibraryOpen,
    private val activity: MainActivity,
    private val content: List<Channel>,
    private val busyAtClick: String,
) : ViewTreeObserver.OnPreDrawListener {
    // The library view is a lateinit local of the caller; reading it before assignment fails like lateinit does.
    private val libraryView: LibraryView
        get() = library.element
            ?: throw UninitializedPropertyAccessException("lateinit property library has not been initialized")

    override fun onPreDraw(): Boolean {
        // Removing itself on the first call means the phases are recorded only once; a dead
        // observer can't be used.
        if (libraryView.viewTreeObserver.isAlive) {
            libraryView.viewTreeObserver.removeOnPreDrawListener(this)
        }
        open.phase("layout")
        // The posted block runs after the current draw pass, so first_frame follows layout.
        libraryView.post {
            open.phase("first_frame")
            PerfTrace.finishOpen(activity, open, content.size, busyAtClick)
        }
        // Returning true lets this draw proceed.
        return true
    }
}
