package com.dalletor.iptv

/**
 * Delegates to the database without further filtering.
 */
@Suppress("unused")
internal fun supportCommandAdultIds(database: CatalogDatabase): Set<String> =
    database.adultIdentities()
