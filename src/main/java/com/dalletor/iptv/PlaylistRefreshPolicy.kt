/*
 * Pure checks for the refresh interval and for whether a refreshed catalogue may replace the
 * stored one.
 */
package com.dalletor.iptv

internal object PlaylistRefreshPolicy {
    /**
     * Unlisted values fall back to 3; for example, 5 becomes 3.
     */
    fun days(value: Int) = value.takeIf { it in listOf(0, 1, 3, 7) } ?: 3

    fun allowsAutomaticReplacement(before: CatalogueShape?, after: CatalogueShape): Boolean {
        if (after.live + after.movies + after.series == 0) return false
        if (before == null) return true
        // A category with 500 or more items must not shrink below a quarter of its size; for
        // example, 800 movies dropping to 199 is rejected.
        listOf(
            before.live to after.live,
            before.movies to after.movies,
            before.series to after.series,
        ).forEach { (current, next) ->
            if (current >= 500 && next < current / 4) return false
        }
        // A large live list with 4 or more groups must not collapse to one group or none.
        return before.live < 500 || after.live < 500 || before.liveGroups < 4 ||
                after.liveGroups > 1
    }
}
