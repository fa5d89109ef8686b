package com.heytap.httpdns.dnsList

import com.heytap.common.model.DnsType
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.cache.CacheStore
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsConfig

/** The hosts' addresses: kept in memory by host and carrier, loaded from the database on a miss. */
class DnsListManager(
    private val dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val dao: HttpDnsDao
) {
    private val store = CacheStore<AddressInfo>()

    fun cacheStore(): CacheStore<AddressInfo> = store

    /**
     * Example: host a.com on carrier X gives a.com#X, so after a carrier change the lookup misses
     * the cache.
     */
    fun cacheKey(host: String, carrier: String): String = "$host#$carrier"

    fun getAddressInfo(host: String): AddressInfo? {
        val carrier = deviceResource.deviceInfo().carrier()
        val key = cacheKey(host, carrier)
        // Only the first entry under the key is used.
        store.memoryCache().get(key).firstOrNull()?.let { return it }
        // A database miss is not cached, so every later call queries the database again.
        return dao.queryAddressInfo(host, DnsType.TYPE_HTTP, carrier)?.also {
            store.memoryCache().put(key, listOf(it))
        }
    }
}
