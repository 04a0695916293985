/*
 * Holds per-type item counts and the number of live groups.
 */
package com.dalletor.iptv

data class CatalogueShape(
    val live: Int,
    val movies: Int,
    val series: Int,
    val liveGroups: Int,
)
