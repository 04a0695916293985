/*
 * Recomputes the library's filtered list from group, source, search text and the favorite and
 * resume flags, then publishes it and restores or resets scrolling. Paged catalogs filter on the
 * IO dispatcher through their own query. In-memory lists filter, and optionally sort by name, on
 * Default. An empty result swaps in hint texts.
 */
package com.dalletor.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun LibraryView.runFilters(
        fav: Boolean,
        resume: Boolean,
        favoriteKeys: Set<String>,
        restore: LiveBrowseState?,
        group: String,
        chosen: String,
        q: String,
        az: Boolean
    ) {
        // Short pause before filtering; a cancellation during it drops this run before any work is
        // done.
        delay(160)
        // Key set for the paged query: both flags keep only favorites that have progress, and
        // neither flag reuses the catalog's current favorites restriction, or null.
        val favorites = if (fav && resume) favoriteKeys.intersect(progress.keys)
            else if (fav) favoriteKeys
            else if (resume) progress.keys
            else (all as? PagedCatalog)?.query?.favorites
        val filteredItems = if (all is PagedCatalog) {
            withContext(Dispatchers.IO) {
                all.filtered(group, chosen, q, favorites, az)
            }
        } else {
            withContext(Dispatchers.Default) {
                val rows = all
                    .filter { (group.isEmpty() || it.group == group) &&
                        (chosen.isEmpty() || it.sourceId == chosen) &&
                        (!fav || favoriteKeys.contains(it.identity())) &&
                        (!resume || progress.containsKey(it.identity())) &&
                        it.name.contains(q, true) }
                // Case-insensitive alphabetical order via lowercase; otherwise the order from all
                // is kept.
                if (az) rows.sortedBy { it.name.lowercase() } else rows
            }
        }
        if (restore != null && filteredItems is PagedCatalog && filteredItems.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                // Preload the pages (80 entries each) holding the restored scroll and focus positions
                filteredItems.loadPage(restore.position.coerceIn(0, filteredItems.lastIndex) / PagedCatalog.PAGE)
                filteredItems.loadPage(restore.focusPosition.coerceIn(0, filteredItems.lastIndex) / PagedCatalog.PAGE)
            }
        }
        // Assigned only after loading finishes, so the adapter is notified of a fully built list.
        filtered = filteredItems
        entries.notifyDataSetChanged()
        if (restore == null) list.scrollToPosition(0) else restorePosition(restore)
        resultText.text = context.t(R.string.search_result_count, filteredItems.size) + (if (fav) " · ★" else "") +
            (if (resume) " · ${context.t(R.string.continue_watching)}" else "")
        if (filteredItems.isEmpty()) {
            titleText.text = context.t(R.string.library_empty)
            infoText.text = context.t(R.string.library_filter_hint)
        }
    }
