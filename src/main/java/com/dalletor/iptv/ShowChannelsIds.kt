/*
 * Returns the database's validSources result for the given source snapshot.
 */
package com.dalletor.iptv

suspend fun showChannelsIds(
    database: CatalogDatabase,
    sourceSnapshot: List<PlaylistSource>,
): List<String> = database.validSources(sourceSnapshot)
