/*
 * Suspendable lookup of the latest app update through UpdateClient, passing null through
 * unchanged.
 */
package com.dalletor.iptv

class LatestUpdateAction(private val activity: MainActivity) : suspend () -> AppUpdate? {
    override suspend fun invoke(): AppUpdate? = UpdateClient.latest(activity)
}
