/*
 * Copies the activity's sources into a list, then returns the database's counts for that list.
 */
package com.dalletor.iptv

internal class ReloadSourcesCounts(
    private val database: CatalogDatabase,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): Map<String, Int> {
        val sources = activity.sources.toList()
        return database.counts(sources)
    }
}
