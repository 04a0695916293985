/*
 * Suspending wrapper that returns the database's adult identity set unchanged.
 */
package com.dalletor.iptv

internal class ReloadSourcesAdultIdentities(private val database: CatalogDatabase) {
    suspend operator fun invoke(): Set<String> {
        return database.adultIdentities()
    }
}
