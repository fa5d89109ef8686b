package com.heytap.httpdns.domainUnit

import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.cache.CacheStore
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** The hosts' unit sets: kept in memory by host, stored in the database for the current aug. */
class DomainUnitManager(
    private val dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val dao: HttpDnsDao,
    private val statHelper: HttpStatHelper?
) {
    private val store = CacheStore<DomainUnitEntity>()

    fun cacheStore(): CacheStore<DomainUnitEntity> = store

    fun cacheKey(host: String): String = host

    /** The host's unit set, null when unknown or expired (unit sets off: the default set). */
    fun getDnUnitSet(host: String): String? {
        val key = cacheKey(host)
        // A memory entry is used whatever its aug; from the database only the row for the current
        // aug is loaded.
        val entity = store.memoryCache().get(key).firstOrNull()
            ?: dao.queryDomainUnits(host).firstOrNull { it.aug == dnsConfig.aug() }?.also {
                store.memoryCache().put(key, listOf(it))
            }
            ?: return null
        // An expired entry leaves memory but stays in the database, so the next miss loads it and
        // drops it again.
        if (entity.expiredTime > 0 && entity.expiredTime < System.currentTimeMillis()) {
            store.memoryCache().remove(key)
            return null
        }
        // With unit sets off, a known host gets the default set, while an unknown host still gets
        // null.
        return if (dnsConfig.enableUnitSet()) entity.dnUnitSet else defaultDnUnitSet()
    }

    /** Saves [dnUnitSet] for [host], valid for [expire] seconds (0: no end). */
    fun updateDnUnitSet(host: String, dnUnitSet: String, expire: Long, type: String, refresh: Boolean): Boolean {
        // Example: expire 600 gives now + 600,000 ms; an expire of 0 or less means no end.
        val expiredTime = if (expire > 0) System.currentTimeMillis() + expire * 1000 else 0L
        val entity = DomainUnitEntity(dnUnitSet, expiredTime, host, dnsConfig.aug(), deviceResource.deviceInfo().appId())
        // Memory is written before the database, so readers see the new set even when the database
        // write throws.
        store.memoryCache().put(cacheKey(host), listOf(entity))
        dao.updateDomainUnit(entity)
        deviceResource.logger().info(TAG, "update dn unit set $host -> $dnUnitSet type=$type refresh=$refresh")
        // Always true.
        return true
    }

    companion object DomainUnitDefaults {
        private const val TAG = "DomainUnitManager"
        private const val DEFAULT_UNIT_SET = ""

        fun defaultDnUnitSet(): String = DEFAULT_UNIT_SET

        fun defaultUnitSet(): String = DEFAULT_UNIT_SET
    }
}
