/*
 * Reports whether the active network offers internet access, querying ConnectivityManager again on
 * every read of connected.
 */
package io.heap.core.upload.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

internal class NetworkMonitor(
        private val context: Context
) {

    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    val connected: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing active network or missing capabilities gives false; only the internet
            // capability is checked.
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) ?: false
        } else {
            @Suppress("DEPRECATION") // Guarded by API version.
            connectivityManager.activeNetworkInfo?.isConnected ?: false
        }
}
