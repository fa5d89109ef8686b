package com.heytap.common.api

/** The HTTP DNS service: whitelist, unit sets, host refreshes and connection results. */
interface HttpDnsService {
    fun evictHost(host: String)

    fun markIpResult(host: String, port: Int?, connIp: String, isSuccess: Boolean, errorMsg: String)

    fun onAllnetResult(url: String, ip: String, port: Int, successByAllnet: Boolean, success: Boolean, error: String)

    fun updateDnsSet(host: String, dnUnitSet: String, ttl: Long, type: String, useHttps: Boolean): Boolean

    fun refreshHost(host: String, useAsync: Boolean): Boolean

    fun refreshDns(refresh: Boolean, runInThisThread: Boolean): Boolean

    /**
     * Null when there is no set for host.
     */
    fun getDnsSet(host: String): String?

    fun getLookupFlags(host: String): Int

    fun cacheHost(host: String, isIpChecked: Boolean): Boolean

    fun isWhiteListed(host: String): Boolean
}
