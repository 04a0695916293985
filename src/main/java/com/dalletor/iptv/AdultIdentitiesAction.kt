/*
 * Exposes the database's adult identity set as a suspendable, argument-free action.
 */
package com.dalletor.iptv

class AdultIdentitiesAction(private val database: CatalogDatabase) : suspend () -> Set<String> {
    override suspend fun invoke(): Set<String> = database.adultIdentities()
}
