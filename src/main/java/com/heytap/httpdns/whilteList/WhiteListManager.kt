package com.heytap.httpdns.whilteList

import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsConfig
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.serverHost.ServerHostClient
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.httpdns.serverHost.config.ServerHostDefaults
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** The hosts HTTP DNS serves: the app's list and the server's, fetched again after [UPDATE_INTERVAL_MS]. */
class WhiteListManager(
    private val env: DnsEnvironment,
    private val dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val dao: HttpDnsDao,
    private val client: ServerHostClient,
    private val statHelper: HttpStatHelper?
) {
    /**
     * A concurrent set, so lookup threads can call contains() while update() rewrites it.
     */
    private val hosts: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /** Memory = [list] + the stored list. */
    fun loadWhiteList(list: List<String>) {
        // Adds to the set without clearing it first, so earlier entries stay.
        hosts.addAll(list.map { normalize(it) })
        hosts.addAll(dao.getWhiteDomainList().map { normalize(it.host) })
    }

    /** Fetches the list from the server and stores it; true when the server answered. */
    fun update(): Boolean {
        val path = ServerHostDefaults.whiteListPath()
        // true, so each server is tried in turn until one returns a list.
        val request = ServerHostRequest<List<String>>(path, true)
            .setResultChecker { it != null }
            .setParser { response ->
                if (response == null || !response.isSuccess()) null
                else response.body().orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
            }
        request.addParam("region", env.region())
        request.addParam("adg", deviceResource.deviceInfo().appId())
        // When no server answers, both memory and the stored list stay as they were.
        val list = client.sendRequest(request) ?: return false
        dao.updateWhiteDomainList(list.map { DomainWhiteEntity(normalize(it)) })
        // Cleared and then refilled, so a concurrent contains() can briefly miss a host.
        hosts.clear()
        // The built-in list is not stored in the database, so it is added back here on every
        // update.
        hosts.addAll(dnsConfig.innerWhiteList().map { normalize(it) })
        hosts.addAll(list.map { normalize(it) })
        // The time is stamped only on success, so after a failure needUpdate stays true.
        deviceResource.spConfig().edit().putLong(KEY_UPDATE_TIME, System.currentTimeMillis()).apply()
        deviceResource.logger().info(TAG, "white list updated: $list")
        return true
    }

    /** Never fetched, or fetched too long ago. */
    fun needUpdate(): Boolean {
        val last = deviceResource.spConfig().getLong(KEY_UPDATE_TIME, 0L)
        // Example: a fetch 13 hours ago is older than 12 hours, so an update is due; a clock moved
        // back gives a negative age, which means no update.
        return last <= 0L || System.currentTimeMillis() - last > UPDATE_INTERVAL_MS
    }

    fun contains(host: String): Boolean = hosts.contains(normalize(host))

    fun evict(host: String) {
        hosts.remove(normalize(host))
    }

    /** Back to the built-in list; the server's list is dropped and fetched again when asked. */
    fun reset() {
        hosts.clear()
        hosts.addAll(dnsConfig.innerWhiteList().map { normalize(it) })
        dao.updateWhiteDomainList(emptyList())
        deviceResource.spConfig().edit().remove(KEY_UPDATE_TIME).apply()
    }

    /**
     * Locale.US keeps lowercasing the same whatever the device locale is, e.g. the Turkish dotted
     * and dotless I.
     */
    private fun normalize(host: String): String = host.trim().lowercase(Locale.US)

    companion object {
        private const val TAG = "WhiteListManager"
        private const val KEY_UPDATE_TIME = "white_list_update_time"
        // 12 h = 43,200,000 ms.
        const val UPDATE_INTERVAL_MS = 12 * 60 * 60 * 1000L
    }
}
