package com.heytap.httpdns.serverHost

import android.net.Uri
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsConfig
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** The HTTP DNS server URLs: the setting's first, then the stored unexpired hosts by weight. */
class ServerHostManager(
    private val env: DnsEnvironment,
    private val dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val dao: HttpDnsDao,
    private val statHelper: HttpStatHelper?
) {
    fun serverUrls(): List<String> {
        val base = env.serverBaseUrl().trimEnd('/')
        if (base.isEmpty()) return emptyList()
        // A base without a parsable host is still used, but on its own.
        val presetHost = Uri.parse(base).host ?: return listOf(base)
        val carrier = deviceResource.deviceInfo().carrier()
        val now = System.currentTimeMillis()
        // Rows for other carriers are skipped, and an expiredAt of 0 or less never expires.
        val stored = dao.queryServerListByHost(presetHost).orEmpty()
            .filter { it.carrier == carrier && (it.expiredAt <= 0 || it.expiredAt > now) }
            .sortedByDescending { it.weight }
            .map { it.baseUrl() }
        // distinct keeps the first occurrence, so the base stays first even when a stored row
        // repeats it.
        return (listOf(base) + stored).distinct()
    }
}
