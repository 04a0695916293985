/*
 * Returns the database's counts for the updated playlist sources.
 */
package com.dalletor.iptv

@Suppress("unused")
internal fun supportCommandCounts(database: CatalogDatabase, updated: List<PlaylistSource>) =
    database.counts(updated)
