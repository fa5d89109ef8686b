package com.heytap.ipswitcher.config

import com.heytap.common.util.ipToBytes
import com.heytap.common.util.isIpAddress
import com.heytap.ipswitcher.IpSwitcherApi
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/** The IP switcher's router: host strategies and address weights from the strategy config. */
class ConfigModule private constructor(
    private val productId: String,
    private val heyCenter: HeyCenter,
    private val cloudConfigCtrl: CloudConfigCtrl
) : IpSwitcherApi.IpRouter {

    /** Host → strategy of the last config delivered; null before any. */
    @Volatile
    private var strategies: Map<String, String>? = null

    @Volatile
    private var weights: Map<String, Int> = emptyMap()

    /** Address → when it last failed. */
    private val failures = ConcurrentHashMap<String, Long>()

    /**
     * Created on first use, and in init that happens after registerService.
     */
    private val service by lazy { cloudConfigCtrl.create(StrategyService::class.java) }

    /** Subscribes to the strategy config and asks the controller to fetch its newest version. */
    fun init() {
        // Registered before the service is first used on the next line.
        cloudConfigCtrl.registerService(StrategyService::class.java, CONFIG_ID, CONFIG_TYPE_DB)
        service.strategies().subscribe({ apply(it) }, { heyCenter.logger.warn(TAG, "strategy config of $productId: $it") })
        cloudConfigCtrl.checkUpdate(listOf(CONFIG_ID))
    }

    private fun apply(rows: List<StrategyRow>) {
        // A host listed twice keeps the strategy of its last row; one row may carry both a host
        // and an ip.
        strategies = rows.filter { it.host.isNotEmpty() }.associate { it.host to it.strategy }
        // Keys are canonical, so different spellings of one address share a single weight.
        weights = rows.filter { it.ip.isNotEmpty() }.associate { canonical(it.ip) to it.weight }
        heyCenter.logger.log(TAG, "strategy config of $productId: strategies $strategies, weights $weights")
    }

    /** The host's strategy, or "" when the config names none for it ("default" before any config). */
    override fun getStrategy(hostName: String, forceLoad: Boolean): String {
        if (forceLoad) {
            // forceLoad reads the rows synchronously and replaces both maps before the lookup.
            apply(service.rows())
        }
        // Null means no config has been delivered yet, which is different from a config that names
        // no hosts.
        val known = strategies ?: return DEFAULT_STRATEGY
        return known[hostName] ?: ""
    }

    override fun getWeight(ip: String): Int {
        val key = canonical(ip)
        val failedAt = failures[key]
        // Example: weight 50 with a failure 2 minutes ago gives 50 - 100 = -50; after 5 minutes it
        // is back to 50.
        val failed = failedAt != null && System.currentTimeMillis() - failedAt < FAIL_WINDOW_MS
        return (weights[key] ?: 0) - if (failed) FAIL_PENALTY else 0
    }

    override fun markFailed(ip: String) {
        // Only the latest failure time per address is kept, and entries are never removed.
        failures[canonical(ip)] = System.currentTimeMillis()
    }

    /** An IP literal in InetAddress's form (no lookup: anything else is kept as it is). */
    private fun canonical(ip: String): String =
        if (isIpAddress(ip)) InetAddress.getByAddress(ipToBytes(ip)).hostAddress ?: ip else ip

    /** A row of the strategy config: a host with its strategy, or an address with its weight. */
    class StrategyRow {
        /**
         * The indexes tie config columns to fields; changing one changes which column fills which
         * field.
         */
        @field:FieldIndex(index = 1)
        var host: String = ""

        @field:FieldIndex(index = 2)
        var strategy: String = ""

        @field:FieldIndex(index = 3)
        var ip: String = ""

        @field:FieldIndex(index = 4)
        var weight: Int = 0
    }

    internal interface StrategyService {
        fun strategies(): Observable<List<StrategyRow>>

        fun rows(): List<StrategyRow>
    }

    companion object ConfigFactory {
        private const val TAG = "ConfigModule"
        const val CONFIG_ID = "ip_switch_strategy"
        /**
         * Passed to registerService; CloudConfigCtrl uses 1 to pick the database provider.
         */
        private const val CONFIG_TYPE_DB = 1
        const val DEFAULT_STRATEGY = "default"
        const val FAIL_PENALTY = 100
        /**
         * 5 min = 300,000 ms.
         */
        const val FAIL_WINDOW_MS = 5 * 60 * 1000L

        fun create(productId: String, heyCenter: HeyCenter, cloudConfigCtrl: CloudConfigCtrl): ConfigModule =
            ConfigModule(productId, heyCenter, cloudConfigCtrl)
    }
}
