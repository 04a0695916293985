package com.dalletor.iptv

/**
 * Delegates to the database without further filtering.
 */
@Suppress("unused")
private fun supportCommandAdultIds(database: CatalogDatabase): Set<String> =
    database.adultIdentities()
