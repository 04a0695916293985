/*
 * Runs one catalog query for a section, filtered to the given source ids, with the adult and
 * favorites filters passed through.
 */
package com.dalletor.iptv

@Suppress("unused")
suspend fun showChannelsContent(
    database: CatalogDatabase,
    section: String,
    ids: List<String>,
    hideAdult: Boolean,
    favorites: Set<String>,
) = database.query(
    CatalogDatabase.Query(
        section = section,
        sourceIds = ids,
        hideAdult = hideAdult,
        favorites = favorites,
    )
)
