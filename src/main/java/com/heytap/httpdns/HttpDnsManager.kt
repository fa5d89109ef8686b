/*
 * Wires the HTTP DNS feature into the HeyCenter networking core and exposes it through
 * HttpDnsService. The constructor builds the shared DeviceResource, server host manager and white
 * list, then registers lookup interceptors: the white-list one always, and the union DNS one plus
 * the domain-unit and DNS-list managers only when HTTP DNS is enabled, so dnsCache stays null
 * otherwise. It also hooks every request (TAP-SET, GSLB headers, Base64 Route-Data) and every
 * response (TAP-GSLB header). Service methods such as markIpResult, refreshHost and refreshDns
 * delegate to the white list or the union logic, often pushing the work onto the I/O executor.
 */
package com.heytap.httpdns

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.heytap.common.api.DeviceInfo
import com.heytap.common.api.HttpDnsService
import com.heytap.common.api.IpVerifier
import com.heytap.common.api.RequestHeaderHandler
import com.heytap.common.api.ResponseHeaderInterceptor
import com.heytap.common.model.DnsType
import com.heytap.common.util.StringUtil
import com.heytap.common.util.TimeUtil
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.allnet.AllnetDnsManager
import com.heytap.httpdns.command.GslbHandler
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsConfig
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.ServerHostClient
import com.heytap.httpdns.serverHost.ServerHostClientFactory
import com.heytap.httpdns.serverHost.ServerHostManager
import com.heytap.httpdns.union.DnsLookupInterceptor
import com.heytap.httpdns.union.DnsUnionLogic
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.httpdns.whilteList.WhiteListManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.trace.Tracer
import java.util.concurrent.ExecutorService
import okhttp3.httpdns.IpInfo

/**
 * This is the manager of the SDK Dns feature
 *
 */
class HttpDnsManager constructor(
    val heyCenter: HeyCenter,
    private val envVar: DnsEnvironment,
    private val httpDnsConfig: DnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: HttpDnsDao,
    private val spConfig: SharedPreferences,
    private val tracer: Tracer?,
    private val executor: ExecutorService?
) : HttpDnsService {
    /**
     * Device context, logger, preferences and I/O executor, shared by every manager created in
     * init.
     */
    private val hostEnv: DeviceResource
    private var serverHostManager: ServerHostManager? = null
    private val whiteList: WhiteListManager
    /**
     * Union DNS logic; stays null when HTTP DNS is disabled, so each method that uses it must cope
     * with null and usually returns false.
     */
    private var dnsCache: DnsUnionLogic? = null
    /**
     * Created, like dnsListManager, only when HTTP DNS is enabled.
     */
    private var domainUnitManager: DomainUnitManager? = null
    private var dnsListManager: DnsListManager? = null
    /**
     * Built on first use by the header hooks, after construction has finished, and receives this
     * manager.
     */
    val glsbHandler: GslbHandler by lazy { GslbHandler(this) }

    init {
        // DeviceInfo is required; the non-null assertion throws if HeyCenter has no such component
        // registered.
        val deviceInfo = heyCenter.getComponent(DeviceInfo::class.java)!!
        val statHelper = heyCenter.getComponent(HttpStatHelper::class.java)
        // Falls back to the shared HeyCenter I/O pool when no executor was injected.
        hostEnv = DeviceResource(
            heyCenter.getContext(),
            heyCenter.getLogger(),
            spConfig,
            deviceInfo,
            executor ?: HeyCenter.IOExcPool
        )
        serverHostManager =
            ServerHostManager(
                envVar,
                httpDnsConfig,
                hostEnv,
                dnsDao,
                statHelper
            )

        // Lazy local delegate: the client, and the factory call that reads serverHostManager, are
        // built only on first use, and the white list and union logic share this one instance.
        val dnsServiceClient: ServerHostClient by lazy {
            ServerHostClient(
                envVar,
                hostEnv.logger(),
                tracer,
                ServerHostClientFactory.create(envVar, serverHostManager!!)
            )
        }

        whiteList =
            WhiteListManager(
                envVar,
                httpDnsConfig,
                hostEnv,
                dnsDao,
                dnsServiceClient,
                statHelper
            )

        // Loads the built-in white list in the background; the constructor returns without waiting
        // for the load to finish.
        hostEnv.ioExecutor().execute(Runnable { getWhiteList().loadWhiteList(httpDnsConfig.innerWhiteList()) })
        // Registered before the union interceptor below, so the white-list interceptor is always
        // added first.
        heyCenter.addLookupInterceptors(
            WhiteListInterceptor(
                whiteList,
                heyCenter.getLogger()
            )
        )

        if (httpDnsConfig.enableHttpDns()) {
            val unionLogic =
                DnsUnionLogic(
                    envVar,
                    httpDnsConfig,
                    hostEnv,
                    dnsDao,
                    dnsServiceClient,
                    statHelper
                )
            // The union interceptor is told whether allnet is enabled.
            heyCenter.addLookupInterceptors(
                DnsLookupInterceptor(
                    unionLogic,
                    heyCenter.getLogger(),
                    allnetDnsConfig.enableAllnet()
                )
            )
            dnsCache = unionLogic
            domainUnitManager =
                DomainUnitManager(
                    httpDnsConfig,
                    hostEnv,
                    dnsDao,
                    statHelper
                )
            dnsListManager =
                DnsListManager(httpDnsConfig, hostEnv, dnsDao)
        }

        // Allnet setup does not depend on the HTTP DNS flag and uses the same executor fallback.
        if (allnetDnsConfig.enableAllnet()) {
            AllnetDnsManager
                .init(
                    hostEnv.context(),
                    allnetDnsConfig.appId(),
                    allnetDnsConfig.appKey(),
                    allnetDnsConfig.appSecret(),
                    executor ?: HeyCenter.IOExcPool
                )
        }

        // Every request gets the headers that buildRequestHeaders produces for its URL.
        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandler {
            override fun handleRequestHeader(url: String): Map<String, String> {
                return buildRequestHeaders(url)
            }
        })

        // Response headers are inspected only for TAP-GSLB, through handleGslbHeader.
        heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderInterceptor {
            override fun handleResponseHeader(url: String, headerGet: (String) -> String?) {
                handleGslbHeader(url, headerGet)
            }
        })
    }

    fun getWhiteList(): WhiteListManager {
        return this.whiteList
    }

    override fun evictHost(host: String) {
        // Only the white list is told; the union cache is not touched here.
        this.whiteList.evict(host)
    }

    override fun markIpResult(
        host: String,
        port: Int?,
        connIp: String,
        isSuccess: Boolean,
        errorMsg: String
    ) {
        // Results for hosts that are not white-listed are ignored, and nothing is recorded for
        // them.
        if (isWhiteListed(host)) {
            // Uses the cached address info, or a new HTTP-type record for the current carrier when
            // there is no union logic or no cached entry.
            val info =
                (dnsCache?.getAddressInfo(host) ?: AddressInfo(
                    host,
                    DnsType.TYPE_HTTP.value(),
                    StringUtil.nullToEmpty(hostEnv.deviceInfo().carrier())
                ))
            val carrier = hostEnv.deviceInfo().carrier()
            val dnUnitSet = StringUtil.nullToEmpty(dnsCache?.getDnUnitSet(host))
            val needRefresh = mutableListOf<IpInfo>()
            info.ipList.filter {
                val hostAddresses = it.inetAddressList?.map { it.hostAddress }
                it.carrier.equals(carrier, ignoreCase = false) && hostAddresses != null && hostAddresses.contains(connIp)
            }.filter {
                port == null || port == it.port
            }.forEach {
                // A success records the IP as the latest one but persists it only when markSuccess
                // reports a change; a failure is always queued for persistence.
                if (isSuccess) {
                    info.latelyIp = it
                    if (it.markSuccess()) {
                        needRefresh.add(it)
                        hostEnv.logger().debug(
                            "HttpDnsCore",
                            "mark ip success:$it"
                        )
                    }
                } else {
                    it.markFailed(
                        1,
                        TimeUtil.currentTime(),
                        errorMsg
                    )
                    hostEnv.logger().info(
                        "HttpDnsCore",
                        "mark IP failed:$it"
                    )
                    needRefresh.add(it)
                }

            }

            // Changed entries are written in one batch, which may be an empty list.
            dnsDao.updateIpInfo(needRefresh)
            // The refresh runs on the I/O executor and only after a failed connection has left no
            // usable address.
            hostEnv.ioExecutor().execute(Runnable {
                //IP失败或者没有IP，刷新ip
                if (!info.isAddressAvailable() && !isSuccess) {
                    getEnv().logger().info(
                        "HttpDnsCore",
                        "refresh dns dnSet " + dnUnitSet + " for has not available ip info"
                    )
                    // With domain-unit sets enabled, a refresh needs a known set; an empty set
                    // skips the refresh.
                    if (!httpDnsConfig.isEnableDnUnitSet() || dnUnitSet.isNotEmpty()) {
                        getDnsCache()?.refreshDnsUnion(info, false, false, false)
                    }
                }
            })
        }
    }

    override fun onAllnetResult(
        url: String,
        ip: String,
        port: Int,
        successByAllnet: Boolean,
        success: Boolean,
        error: String
    ) {
        // Acts only when the port argument equals the allnet DNS type value, and forwards the
        // result only while allnet is enabled.
        if (port == DnsType.TYPE_HTTP_ALLNET.value()) {
            val result = ResultState()
            result.success = success
            result.fromAllnet = successByAllnet
            result.errorMessage = error
            if (allnetDnsConfig.enableAllnet()) {
                AllnetDnsManager
                    .reportResult(allnetDnsConfig.businessId(), url, ip, result)
            }
        }
    }

    // Runs a lambda whose result is ignored on an executor
    private class InvokeRunnable(private val task: () -> Any?) : Runnable {
        override fun run() {
            task()
        }
    }

    fun handleGslbHeader(url: String, headerGet: (String) -> String?) {
        // Passes the TAP-GSLB header value, if present, with the parsed URL to the GSLB handler;
        // an absent header does nothing.
        headerGet("TAP-GSLB")?.let {
            glsbHandler.handle(Uri.parse(url), it)
        }
    }

    override fun updateDnsSet(host: String, dnUnitSet: String, ttl: Long, type: String, useHttps: Boolean): Boolean {
        // Refreshes the host asynchronously only when the union logic accepted the new unit set;
        // returns false when HTTP DNS is disabled.
        return if (this.dnsCache?.updateDnUnitSet(host, dnUnitSet, ttl, type, useHttps) == true) {
            this.dnsCache?.refreshHost(host, scheduler = false, async = true, check = false) ?: false
        } else false
    }

    override fun refreshHost(host: String, useAsync: Boolean): Boolean {
        // Returns false when HTTP DNS is disabled. With useAsync the union logic's result is
        // returned; otherwise a RefreshHostTask is queued on the I/O executor and false is
        // returned at once.
        val dnsCache = this.dnsCache ?: return false
        return if (useAsync) {
            dnsCache.refreshHost(host, scheduler = false, async = true, check = true)
        } else {
            hostEnv.ioExecutor()
                .execute(RefreshHostTask(dnsCache, this, useAsync, host))
            return false
        }
    }

    override fun refreshDns(refresh: Boolean, runInThisThread: Boolean): Boolean {
        // Updates the white list when forced or when it reports it needs an update. Inline runs
        // return the update result; queued runs always return false.
        val task = { if (refresh || getWhiteList().needUpdate()) getWhiteList().update() else false }
        return if (runInThisThread) {
            task()
        } else {
            hostEnv.ioExecutor().execute(InvokeRunnable(task))
            false
        }
    }

    override fun getDnsSet(host: String): String? {
        return this.dnsCache?.getDnUnitSet(host)
    }

    override fun getLookupFlags(host: String): Int {
        // 1 for white-listed hosts, and this check comes before the IP-literal check. 0 for IP
        // literals or when HTTP DNS is off. Otherwise the allnet lookup type when allnet is
        // enabled, else 0.
        return if (httpDnsConfig.enableHttpDns()) {
            val ipVerifier = HeyCenter.getService(IpVerifier::class.java)
            if (isWhiteListed(host)) {
                1
            } else if (ipVerifier != null && ipVerifier.verifyAsIpAddress(host)) {
                0
            } else if (allnetDnsConfig.enableAllnet()) {
                AllnetDnsManager.lookupType()
            } else {
                0
            }
        } else {
            0
        }
    }

    override fun cacheHost(host: String, isIpChecked: Boolean): Boolean {
        // isIpChecked is passed as the async flag; returns false when there is no union logic.
        return this.dnsCache?.refreshHost(host, scheduler = false, async = isIpChecked, check = false) ?: false
    }

    fun getEnv(): DeviceResource {
        return this.hostEnv
    }

    internal fun getDnsCache(): DnsUnionLogic? {
        return this.dnsCache
    }

    fun getServerHostManager(): ServerHostManager? {
        return this.serverHostManager
    }

    override fun isWhiteListed(host: String): Boolean {
        return this.whiteList.contains(host)
    }

    /**
     * 重置WhiteList
     */
    fun resetWhiteList() {
        whiteList.reset()
    }

    fun buildRequestHeaders(url: String): Map<String, String> {
        val uri = Uri.parse(url)
        val host = uri.host
        // Returns no headers when the URL has no host.
        if (host.isNullOrEmpty()) {
            return emptyMap()
        }
        val headers = mutableMapOf<String, String>()

        // Unless preferences force the host to local DNS, TAP-SET is always sent: blank by
        // default, or the cached unit set when it differs from the default set.
        if (!isGslbForceLocal(host)) {
            headers["TAP-SET"] = ""
            val dnsSet = getDnsSet(host)
            if (dnsSet != null && dnsSet != DomainUnitManager.DomainUnitDefaults.defaultUnitSet()) {
                headers["TAP-SET"] = dnsSet
            }
        }
        // GSLB headers are added after TAP-SET and overwrite it if they share a key.
        headers.putAll(glsbHandler.headers(host))
        headers["Route-Data"] = buildRouteData()
        return headers
    }

    private fun isGslbForceLocal(host: String): Boolean {
        // Reads a per-host preference key such as gslb_force_local_dns_example.com, which defaults
        // to false.
        return hostEnv.spConfig()
            .getBoolean("gslb_force_local_dns_" + host, false)
    }

    private fun buildRouteData(): String {
        // Joins a leading 1 and six device and app fields with U+0001 separators, then
        // Base64-encodes the UTF-8 bytes without line breaks so the value fits on one header line.
        val routeData =
            ("1" + "\u0001"
                    + hostEnv.deviceInfo().deviceModel()
                    + "\u0001"
                    + httpDnsConfig.appId()
                    + "\u0001"
                    + hostEnv.deviceInfo().osVersion()
                    + "\u0001"
                    + hostEnv.deviceInfo().romVersion()
                    + "\u0001"
                    + httpDnsConfig.region()
                    + "\u0001"
                    + httpDnsConfig.appVersion())
        val bytes = routeData.toByteArray(Charsets.UTF_8)
        val realBytes = Base64.encode(bytes, Base64.NO_WRAP)
        return String(realBytes, Charsets.UTF_8)
    }
}
