package com.dalletor.iptv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object PlayerVpnStatus {
    /**
     * Whether the active network runs through a VPN; null when there is no active network or it
     * cannot be read.
     */
    fun current(context: Context): Boolean? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) null else runCatching {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }.getOrNull()
}
