/*
 * Post-processes a DNS lookup after the rest of the chain has resolved the host. It takes the
 * host's strategy from IpSwitcher and shuffles the resolved IPs by per-IP weight. Each entry's
 * addresses are then filtered and ordered with the strategy's AddressSorter. It returns the
 * response with a weight, the sorter and the filtered list attached. Weight 100 means a strategy
 * was found and usable addresses remain. MISS_WEIGHT is set on an empty strategy, an empty
 * resolution, or an empty result after filtering.
 */
package com.heytap.ipswitcher

import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.common.util.WeightUtil
import com.heytap.ipswitcher.address.AddressSorter
import okhttp3.httpdns.IpInfo
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList

class StrategyInterceptor(
        val ipSwitcherCenter: IpSwitcher,
        private val logger: Logger?
) : LookupInterceptor {

    companion object {
        private const val TAG = "StrategyInterceptor"
        // 未命中分组时赋予的权重
        private const val MISS_WEIGHT = 120
    }

    @Throws(UnknownHostException::class)
    override fun intercept(chain: LookupInterceptor.Chain): DnsResponse {
        val request = chain.request()
        // Resolution runs first because every later step works on its result; an
        // UnknownHostException from the chain propagates unchanged.
        val response = chain.proceed(request)
        var weight = 100 // 100：命中分组；MISS_WEIGHT：未命中
        // 1.获取解析策略
        val strategy = ipSwitcherCenter.getStrategy(request.target.host)
        // IpSwitcher returns "default" when it has no router, so an empty strategy can only come
        // from the router itself.
        if (strategy.isEmpty()) {
            weight = MISS_WEIGHT
            ipSwitcherCenter.getStatistics()?.logEvent("strategy_unknown", "host" to request.target.host, "strategy" to strategy)
        }
        // 2.解析策略排序ip地址
        val addressSorter: AddressSorter =
                AddressSorter.ResolverProvider.create(strategy)

        logger?.log(
                TAG,
                "the strategy of host ${request.target.host} is $strategy ${if (weight == MISS_WEIGHT) ",strategy miss match" else " "}"
        )

        var resultIps: List<IpInfo> = mutableListOf()

        var ips: MutableList<IpInfo>? = response.ipList
        // For a null or empty list, filterIps also returns empty, so the result stays empty and
        // "strategy_missed" is logged as well.
        if (ips.isNullOrEmpty()) {
            weight = MISS_WEIGHT
            logger?.log(
                    TAG,
                    "unavailable host:${request.target.host}, cannot get any ip address"
            )
        } else {
            logger?.log(TAG, "before random weight: $ips")
            // 3.对ip地址做加权处理
            ips.let {
                // Weights come from IpSwitcher.getIpWeight, which gives 0 for an empty address or
                // when no router is set.
                WeightUtil.randomSort(it) { ip ->
                    ipSwitcherCenter.getIpWeight(ip)
                }
            }
            logger?.log(TAG, "after random weight: $ips")
        }
        // 4.按解析策略过滤ip地址列表
        filterIps(ips, addressSorter).toMutableList().apply {
            // A non-empty filtered list becomes the result; otherwise resultIps keeps the empty
            // list it started with.
            this.takeIf { isNotEmpty() }?.also {
                resultIps = this
            } ?: run {
                // 没有可用的 ip 地址，指定权重
                weight = MISS_WEIGHT
                logger?.log(
                        TAG,
                        "unavailable host:${request.target.host}, cannot get any ip address"
                )
                ipSwitcherCenter.getStatistics()?.logEvent("strategy_missed", "host" to request.target.host, "strategy" to strategy)
            }
        }
        // attach the weight, the sorter and the ip address list
        return response.newBuilder()
                .weight(weight)
                .sorter(addressSorter)
                .ipList(resultIps)
                .build()
    }

    /**
     * copies each ipInfo with the addresses kept by the sorter,
     * dropping the ipInfos that are left without any address.
     */
    private fun filterIps(ips: List<IpInfo>?, sorter: AddressSorter): List<IpInfo> {
        // An entry is dropped when its address list is null or the sorter keeps none of its
        // addresses. For example, an entry whose three addresses are all rejected disappears from
        // the result.
        val result: MutableList<IpInfo> = mutableListOf()
        ips?.forEach {
            val inetAddressList = it.inetAddressList
            if (inetAddressList != null) {
                val sortedAddresses = sorter.sortAddresses(inetAddressList)
                if (!sortedAddresses.isNullOrEmpty()) {
                    // The copy leaves the entries in the upstream response unchanged.
                    val newIpInfo = copyIpInfo(it)
                    // The sorter's output is copied into a new list, and its first address becomes
                    // the primary one, so both follow the sorted order.
                    newIpInfo.inetAddressList = CopyOnWriteArrayList(sortedAddresses)
                    newIpInfo.inetAddress = sortedAddresses.first()
                    result.add(newIpInfo)
                }
            }
        }
        return result
    }

    /**
     * Copies every field except the address list and primary address, which filterIps sets
     * afterwards.
     */
    private fun copyIpInfo(srcIpInfo: IpInfo): IpInfo {
        return IpInfo(
                srcIpInfo.host,
                srcIpInfo.dnsType,
                srcIpInfo.ttl,
                srcIpInfo.carrier,
                srcIpInfo.ip,
                srcIpInfo.port,
                srcIpInfo.weight,
                srcIpInfo.dnUnitSet,
                srcIpInfo.failCount,
                srcIpInfo.failTime,
                srcIpInfo.failMsg,
                srcIpInfo.expire
        )
    }

}
