package com.heytap.nearx.cloudconfig.device.util

import android.content.Context
import android.net.ConnectivityManager

object ContextUtil {
    /** "WIFI", the mobile network's name, or "UNKNOWN" when offline. */
    @Suppress("DEPRECATION")
    fun getNetWorkType(context: Context): String {
        // Any exception, such as a missing network-state permission, also gives UNKNOWN.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo
            // Order matters: no connection comes first, then Wi-Fi, then subtype name, type name,
            // MOBILE.
            when {
                info == null || !info.isConnected -> "UNKNOWN"
                info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
                else -> info.subtypeName?.takeIf { it.isNotEmpty() } ?: info.typeName ?: "MOBILE"
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }
}
