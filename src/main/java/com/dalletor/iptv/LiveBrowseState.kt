/*
 * Holds live-channel browsing filters, sort choice, window start, and channel and category scroll
 * positions.
 */
package com.dalletor.iptv

data class LiveBrowseState(
    val category: String,
    val source: String,
    val query: String,
    val favorites: Boolean,
    val alphabetical: Boolean,
    val windowStart: Long,
    val position: Int,
    val offset: Int,
    val focusPosition: Int,
    val categoryPosition: Int,
    val categoryOffset: Int
)
