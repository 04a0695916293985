/*
 * Picks the first focus target after loading. That target is the filtered row whose identity
 * equals initialSelection, scrolled into view and focused once laid out, or else the search field.
 */
package com.dalletor.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LibraryView.focusInitialSelection() {
        val items = filtered
        val position = if (initialSelection.isEmpty()) {
            0
        } else if (items is PagedCatalog) {
            withContext(Dispatchers.IO) {
                items.positionOf(initialSelection).also { restored ->
                    // Catalog pages hold 80 entries each
                    if (restored >= 0) items.loadPage(restored / PagedCatalog.PAGE)
                }
            }
        } else {
            items.indexOfFirst { it.identity() == initialSelection }
        }
        // Leaves focus alone if search gained it while the lookup was suspended, so it is not
        // taken away.
        if (search.hasFocus()) return
        if (position >= 0 && initialSelection.isNotEmpty()) {
            list.scrollToPosition(position)
            list.viewTreeObserver.addOnGlobalLayoutListener(FocusOnLayout(this, position))
        } else {
            search.requestFocus()
        }
    }
