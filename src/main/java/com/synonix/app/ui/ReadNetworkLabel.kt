package com.synonix.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The kind of network the device is on (Wi-Fi, 移动网络, 以太网 or 网络), or "" with no network. */
fun readNetworkLabel(context: Context): String {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return ""
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return ""
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动网络"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
        else -> "网络"
    }
}
