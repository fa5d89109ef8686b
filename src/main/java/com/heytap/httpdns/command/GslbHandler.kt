package com.heytap.httpdns.command

import android.net.Uri
import com.heytap.httpdns.HttpDnsManager
import java.util.concurrent.ConcurrentHashMap

/** Carries out a host's TAP-GSLB commands: ver=<n>;cmd=force_local|cancel_force_local|refresh. */
class GslbHandler(private val manager: HttpDnsManager) {
    private val versions = ConcurrentHashMap<String, String>()

    fun handle(uri: Uri, header: String) {
        val host = uri.host ?: return
        // Fields without '=' are dropped, and when a key repeats its last value wins.
        val fields = header.split(';').mapNotNull {
            val kv = it.split('=', limit = 2)
            if (kv.size == 2) kv[0].trim() to kv[1].trim() else null
        }.toMap()
        val version = fields["ver"]
        // A header whose version was already handled for this host is skipped; a header without
        // ver always runs.
        if (version != null && versions[host] == version) return
        fields["cmd"].orEmpty().split(',').map { it.trim() }.forEach { command ->
            when (command) {
                "force_local" -> setForceLocal(host, true)
                "cancel_force_local" -> setForceLocal(host, false)
                "refresh" -> manager.refreshHost(host, true)
                "" -> Unit
                else -> manager.getEnv().logger().warn(TAG, "unknown gslb command $command for $host")
            }
        }
        // The version is recorded only after the commands ran, so a command that throws leaves the
        // header to run again.
        version?.let { versions[host] = it }
        manager.getEnv().logger().info(TAG, "gslb $host: $header")
    }

    /**
     * Empty until a header carrying ver was handled for this host.
     */
    fun headers(host: String): Map<String, String> =
        versions[host]?.let { mapOf("TAP-GSLB-KEY" to it) } ?: emptyMap()

    private fun setForceLocal(host: String, force: Boolean) {
        manager.getEnv().spConfig().edit().putBoolean("gslb_force_local_dns_$host", force).apply()
    }

    private companion object {
        const val TAG = "GslbHandler"
    }
}
