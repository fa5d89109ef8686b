/*
 * Connects an IP routing config to the HTTP core and supplies it to DNS lookups. init registers
 * this object for call events, builds the router through the ConfigModule factory, initializes it,
 * and then creates the statistics handler. When a connection fails, the failing IP is marked in
 * the router and event "10002" is logged. StrategyInterceptor, installed by registerInterceptors,
 * reads each host's strategy and each IP's weight through getStrategy and getIpWeight. Until init
 * runs, both fields are null, so the strategy falls back to "default", weights to 0, and failures
 * are not recorded.
 */
package com.heytap.ipswitcher

import com.heytap.common.CallEvent
import com.heytap.common.call.Call
import com.heytap.common.call.CallEventListener
import com.heytap.ipswitcher.config.ConfigModule
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import java.net.InetSocketAddress

class IpSwitcher : CallEventListener, IpSwitcherApi {
    @Volatile
    private var statistics: StatHandler? = null

    @Volatile
    private var ipConfig: IpSwitcherApi.IpRouter? = null

    fun getStatistics(): StatHandler? = statistics


    /**
     * Passes forceLoad as false, so the router is never asked to reload here.
     */
    fun getStrategy(hostName: String): String = ipConfig?.getStrategy(hostName, false) ?: "default"

    override fun onEvent(event: CallEvent, call: Call, vararg args: Any?) {

        when (event) {
            CallEvent.CONNECTION_FAILED -> {
                // Only the first argument is used, and only when it is an InetSocketAddress; all
                // other events are ignored.
                if (args.isNotEmpty() && args[0] is InetSocketAddress) {
                    var socketAddress: InetSocketAddress = args[0] as InetSocketAddress
                    // An unresolved address yields an empty string, and that empty string is still
                    // passed to markFailed.
                    val ip = socketAddress.address?.hostAddress ?: ""
                    ipConfig?.markFailed(ip)
                    statistics?.logEvent(
                            "10002",
                            "host" to (socketAddress.address?.hostName ?: ""),
                            "address" to ip)
                }
            }
            else -> {
            }
        }
    }

    /**
     * 初始化
     */
    override fun init(
            cloudConfigCtrl: CloudConfigCtrl,
            heytapCenter: HeyCenter,
            productId: String
    ) {
        // Registration happens before ipConfig is assigned, so any failure event that arrives
        // during init finds a null router and is dropped by the safe calls.
        heytapCenter.registerEvent(this)
        ipConfig = ConfigModule.ConfigFactory.create(productId, heytapCenter, cloudConfigCtrl).also {
            it.init()
        }
        statistics =
                StatHandler(
                        heytapCenter.context,
                        HttpStatHelper.APP_CODE,
                        heytapCenter.getComponent(StatisticCallback::class.java),
                        heytapCenter.logger
                )
    }

    override fun registerInterceptors(heytapCenter: HeyCenter) {
        heytapCenter.addLookupInterceptors(
                StrategyInterceptor(ipSwitcherCenter = this, logger = heytapCenter.logger)
        )
    }

    public fun getIpWeight(address: String): Int {
        // An empty address gives 0 without asking the router, and a missing router or weight also
        // gives 0.
        return if (address.isEmpty()) 0 else ipConfig?.getWeight(address) ?: 0
    }

}
