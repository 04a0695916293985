/*
 * Returns the set of adult identities stored in the given catalog database.
 */
package com.dalletor.iptv

internal fun supportCommandAdultIds(database: CatalogDatabase): Set<String> =
    database.adultIdentities()
