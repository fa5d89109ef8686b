package com.heytap.httpdns

import com.heytap.common.Logger
import com.heytap.common.api.DeviceInfo
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.env.DnsConfig
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.server.HttpDnsServer
import com.heytap.nearx.taphttp.core.HeyCenter
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/** A local HTTP DNS server and an HttpDnsManager built on it, as the launcher builds one. */
internal class Fixture(
    hosts: Map<String, List<HttpDnsServer.Address>>,
    unitSets: Boolean = true,
    inner: List<String> = emptyList(),
    allnet: AllnetDnsConfig = AllnetDnsConfig()
) {
    val context = RuntimeEnvironment.getApplication()
    /**
     * Every host is answered under unit set "set1".
     */
    val server = HttpDnsServer(hosts.mapValues { HttpDnsServer.Host("set1", it.value) }).start()
    /**
     * The fixed carrier "c1" is the carrier under which stored rows are queried.
     */
    val device = object : DeviceInfo(context, "app1") {
        override fun carrier() = "c1"
    }
    val heyCenter = HeyCenter(context, Logger()).apply { regComponent(DeviceInfo::class.java, device) }
    val executor = Executors.newSingleThreadExecutor()
    val dao: HttpDnsDao
    val manager: HttpDnsManager

    init {
        // Clears the dao singleton by reflection so each fixture gets a dao on its own database.
        HttpDnsDao::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        dao = HttpDnsDao.getInstance(context, heyCenter.logger, "t")
        manager = HttpDnsManager(
            heyCenter, DnsEnvironment("CN", server.baseUrl()),
            DnsConfig(true, unitSets, inner, "app1", "1.0", "CN"), allnet, dao,
            context.getSharedPreferences("dns", 0), null, executor
        )
        // Waits for the work the manager queued while being built.
        idle()
    }

    /**
     * The executor has one thread and runs tasks in order, so once this empty task finishes,
     * everything submitted before it has run.
     */
    fun idle() {
        executor.submit {}.get()
    }

    /**
     * Polls every 20 ms for up to 5 s. It returns one last check so a success just at the deadline
     * still counts.
     */
    fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        return condition()
    }

    fun close() {
        server.stop()
        executor.shutdownNow()
    }

    companion object {
        fun ip(ip: String, weight: Int = 100, ttl: Long = 600) = HttpDnsServer.Address(ip, ttl, weight)
    }
}
