/*
 * Holds one dashboard card's text, progress value and click callback.
 */
package com.dalletor.iptv

data class DashboardCard(
    val title: String,
    val subtitle: String,
    val progress: Float,
    val action: () -> Unit,
)
