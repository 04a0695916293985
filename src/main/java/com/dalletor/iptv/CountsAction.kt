/*
 * Fetches per-source counts from the database, using a snapshot copy of the activity's current
 * sources.
 */
package com.dalletor.iptv

class CountsAction(
    private val database: CatalogDatabase,
    private val activity: MainActivity,
) : suspend () -> Map<String, Int> {
    override suspend fun invoke(): Map<String, Int> = database.counts(activity.sources.toList())
}
