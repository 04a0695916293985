/*
 * Returns the catalogue's adult identities, or an empty set when the catalogue is absent or
 * returns null.
 */
package com.dalletor.iptv

suspend fun loadAdultIdentities(activity: MainActivity): Set<String> {
                val saved=activity.catalogue?.adultIdentities()
                if(saved!=null)return saved
                return emptySet()
            }
