/*
 * Resolves a host to a list of IP entries by combining a per-host unit-set value with a cached
 * address list, and fetches both from a remote endpoint when the cache misses or holds only
 * expired entries. lookupIpList is the read path: it gets the unit set, asks lookupCachedIps for a
 * flag and a list, and then refreshes either on the calling thread before reading the cache again,
 * or in the background. refreshDnsUnion runs fetchDnsUnion, which allows one in-flight request per
 * cache key through pendingHosts, sends the request built by requestDnsUnion, and stores the
 * answer through persistDnUnitSet and mergeIpListAndNotify. The memory caches of DomainUnitManager
 * and DnsListManager and the HttpDnsDao tables are the shared state, and the memory cache is
 * written before the database on every update path.
 */
package com.heytap.httpdns.union

import com.heytap.common.Logger
import com.heytap.common.model.DnsType
import com.heytap.common.util.WeightRandom
import com.heytap.common.util.currentTimeMillis
import com.heytap.common.util.ipToBytes
import com.heytap.common.util.isIpAddress
import com.heytap.common.util.isIpv4
import com.heytap.common.util.isIpv6
import com.heytap.common.util.shuffleList
import com.heytap.common.util.toNonNullString
import com.heytap.httpdns.DnsListenerHub
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsConfig
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.ServerHostClient
import com.heytap.httpdns.serverHost.ServerHostRequest
import com.heytap.httpdns.serverHost.ServerHostResponse
import com.heytap.httpdns.serverHost.config.ServerHostDefaults
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Receives its environment, config, device resources, DAO and endpoint client from the caller, and
 * builds its own unit-set and address-list managers from them.
 */
internal class DnsUnionLogic(
    private val dnsEnv: DnsEnvironment,
    val dnsConfig: DnsConfig,
    val deviceResource: DeviceResource,
    val databaseHelper: HttpDnsDao,
    private val dnsServiceClient: ServerHostClient,
    private val statHelper: HttpStatHelper?
) {

    companion object {
        private const val TAG = "DnsUnionLogic"
    }

    /**
     * Holds the unit set per host; getDnUnitSet and updateDnUnitSet only delegate to it, and
     * persistDnUnitSet writes into its memory cache directly.
     */
    private val domainUnitManager = DomainUnitManager(
        dnsConfig,
        deviceResource,
        databaseHelper,
        statHelper
    )
    /**
     * Holds AddressInfo entries in a memory cache keyed by cacheKey(host, carrier);
     * lookupCachedIps and mergeIpListAndNotify both read and replace entries under that key.
     */
    private val dnsListManager = DnsListManager(
        dnsConfig,
        deviceResource,
        databaseHelper
    )

    private val logger: Logger by lazy { deviceResource.logger() }

    /**
     * Cache keys with a request in flight; add returns false for a key that is already present, so
     * a second concurrent fetch for the same key does nothing.
     */
    private val pendingHosts = ConcurrentSkipListSet<String>()

    /**
     * Sends no request: it only logs and builds a DomainUnitEntity from the first response line,
     * the host, the aug value and the app id, so it never returns null.
     */
    private fun requestDnUnitSet(host: String, dnUnitSet: String): DomainUnitEntity? {
        logger.info(
            TAG,
            "requestDnUnitSetThread success. host:$host, dnUnitSet:$dnUnitSet"
        )
        return DomainUnitEntity(
            dnUnitSet,
            0L,
            host,
            dnsConfig.aug(),
            deviceResource.deviceInfo().appId()
        )
    }

    /**
     * Does nothing for a null entity; otherwise it drops the cached entry for the host and puts it
     * back only when the set is non-blank. A blank set deletes the host's database rows for the
     * current aug, and a non-blank set updates the row.
     */
    private fun persistDnUnitSet(info: AddressInfo, entity: DomainUnitEntity?): String? {
        // 先更新缓存，再更新数据库
        entity?.let {
            val entityKey = domainUnitManager.cacheKey(info.host)
            val domainUnitEntities = domainUnitManager.cacheStore().memoryCache()
            domainUnitEntities.remove(entityKey)
            if (entity.dnUnitSet.isNotBlank()) {
                domainUnitEntities.put(entityKey, listOf(it))
            }
            if (entity.dnUnitSet.isBlank()) {
                databaseHelper.clearDomainUnits(info.host, dnsConfig.aug())
            } else {
                databaseHelper.updateDomainUnit(it)
            }
        }
        // Returns the stored set, or null for a null or blank one; for example, a first response
        // line of spaces yields null, which refreshDnsUnion then counts as a failed refresh.
        return if (entity?.dnUnitSet.isNullOrBlank()) null else entity?.dnUnitSet
    }

    /**
     * A null or empty list is returned as is and the cache stays untouched. Otherwise info's IP
     * list is replaced by the new list plus old entries that failed recently and came back from
     * the server. Those old entries keep their failure data and take the new expire and weight.
     * For example, new [A, B] with old A failed gives [A, B, A(old)].
     */
    private fun mergeIpListAndNotify(
        host: String,
        info: AddressInfo,
        ipList: List<IpInfo>?
    ): List<IpInfo>? {
        ipList?.takeIf { it.isNotEmpty() }?.let { list ->
            val failList = mutableListOf<IpInfo>()

            val addressInfosMaps = dnsListManager.cacheStore().memoryCache()
            // host here is the cache key that fetchDnsUnion passes in, so the read and the later
            // put use the same key as lookupCachedIps.
            val oldInfo = addressInfosMaps.get(host).firstOrNull()
            oldInfo?.ipList?.forEach { old ->
                if (old.isFailedRecently()) {
                    list.forEach { newInfo ->
                        if (newInfo.ip == old.ip) {
                            old.expire = newInfo.expire
                            old.weight = newInfo.weight
                            failList.add(old)
                        }
                    }
                }
            }
            val newList = list.toMutableList()
            newList.addAll(failList)

            info.ipList.clear()
            info.ipList.addAll(newList)
            // Clearing latelyIp stops lookupCachedIps from taking its fast path with a preferred
            // IP chosen from the previous list.
            info.latelyIp = null

            addressInfosMaps.put(host, listOf(info))
            databaseHelper.updateAddressInfo(info)
            // 远程更新了 IP (无论是否相较缓存中的 IP 是增加还是减少了), 告诉客户端更新一下本地缓存，保证本地的连接池重新进行连接
            logger.debug(
                TAG,
                "notify ${info.host} ip list change to client for evict the connection "
            )
            // Only the server's IPs are passed to listeners; the re-added failed entries are not.
            DnsListenerHub.onResolved(info.host, list.map { it.ip })
            return info.ipList
        }
        return ipList
    }

    /**
     * Puts IPv4 entries first in their original order, followed by all other entries (IPv6 and
     * names) shuffled. It then resolves them and keeps only the entries that have a non-empty
     * address list.
     */
    private fun filterResolvableIps(list: List<IpInfo>): List<IpInfo> {
        var newInfoList = list
        if (newInfoList.isNotEmpty()) {
            val ipv4List = list.filter { isIpv4(it.ip) }.toMutableList()

            val shuffledList =
                shuffleList(list.filter { !isIpv4(it.ip) }.toMutableList())
            ipv4List.addAll(shuffledList)

            // Resolution stops at the first domain name that resolves, so name entries after it
            // that have no earlier list are removed by the filter below.
            resolveInetAddresses(ipv4List)

            newInfoList = ipv4List.filter { !it.inetAddressList.isNullOrEmpty() }
        }
        return newInfoList
    }

    /**
     * Returns a flag, a list and a deferred action. Flag 0 means a fresh hit, or a hit on a
     * usable, non-expired latelyIp. Flag 2 means only expired matches were found, and the action
     * then writes the pruned entry to the database. Flag 1 means nothing matched.
     */
    private fun lookupCachedIps(dnsIndex: DnsIndex, dnUnitSet: String): Triple<Int, List<IpInfo>, () -> Unit> {
        var flag = 0
        var action: () -> Unit = {  }
        val newInfoList = mutableListOf<IpInfo>()
        val carrier: String = deviceResource.deviceInfo().carrier()

        // An unknown host gets an empty AddressInfo that is not cached here, so it ends with flag
        // 1.
        val addressInfo = getAddressInfo(dnsIndex.host()) ?: AddressInfo(dnsIndex.host(), DnsType.TYPE_HTTP.value(), toNonNullString(carrier))
        val oldLatelyIpInfo = addressInfo.latelyIp
        oldLatelyIpInfo?.let {
            //是传入端口还是默认端口
            val port = dnsIndex.port() ?: 80
            // The latelyIp fast path returns that single entry without running it through
            // filterResolvableIps.
            if (isIpUsable(it, port, dnUnitSet, carrier)) {
                newInfoList.add(it)

                if (!it.isExpire) {
                    if (newInfoList.size > 0) {
                        logger.debug(TAG, "late Ip cache hit :$newInfoList")
                        return Triple(flag, newInfoList, action)
                    }
                }
            }
        }

        // Drops the latelyIp if it was added but is expired, so it is only picked up again through
        // the list below.
        newInfoList.clear()
        //已有IP列表
        val appendList = mutableListOf<IpInfo>()
        addressInfo.ipList.forEach { it ->
            if (isIpUsable(it, 0, dnUnitSet, carrier)) {

                val portCopy = IpInfo(
                    it.host,
                    it.dnsType,
                    it.ttl,
                    it.carrier,
                    it.ip,
                    dnsIndex.port() ?: 80,
                    it.weight,
                    it.dnUnitSet,
                    it.failCount,
                    it.failTime,
                    it.failMsg,
                    it.expire,
                    it.inetAddress,
                    it.inetAddressList
                )
                appendList.add(portCopy)

                addressInfo.ipList.forEach { existing ->
                    if (matchesIpInfo(
                            existing,
                            it.ip,
                            dnsIndex.port() ?: 80,
                            dnUnitSet,
                            carrier
                        )
                    ) {
                        //如果已有IP列表端口号不为0.表明本次查询端口号也不为0。如果端口号一致，则移除添加的IP信息，相等则不需要添加。不等由于是IP+精确端口查询，新ip的端口号一定为精确值
                        appendList.remove(portCopy)
                    }
                }
            }
        }

        // New port clones go to the database and the memory cache under (host, carrier), so later
        // lookups match them directly.
        if (appendList.size != 0) {
            addressInfo.ipList.addAll(appendList)
            //更新数据库
            databaseHelper.updateAddressInfo(addressInfo)
            //更新内存
            val mapKey = dnsListManager.cacheKey(addressInfo.host, addressInfo.carrier)
            dnsListManager.cacheStore().memoryCache().put(mapKey, listOf(addressInfo))
        }

        val findIpInfoList = mutableListOf<IpInfo>()
        addressInfo.ipList.forEach {
            // Only entries whose port equals the requested port survive, so port-0 originals are
            // excluded from the result.
            if (isIpUsable(it, dnsIndex.port() ?: 80, dnUnitSet, carrier)) {
                findIpInfoList.add(it)
            }
        }

        // Non-expired entries are preferred. The weighted pick falls back to the first entry if it
        // yields null, and expired entries are used only when no fresh one matches.
        val notExpiredList = findIpInfoList.filter { !it.isExpire }
        val randomIpInfo = if (notExpiredList.isNotEmpty()) {
            WeightRandom.pick(notExpiredList) ?: notExpiredList.first()
        } else {
            if (findIpInfoList.isEmpty()) {
                null
            } else {
                WeightRandom.pick(findIpInfoList) ?: findIpInfoList.first()
            }
        }

        // The picked entry goes first and the rest follow in list order; for example, matches [A,
        // B, C] with B picked give [B, A, C].
        randomIpInfo?.also {
            newInfoList.add(it)
            findIpInfoList.forEach { ipInfo ->
                if (randomIpInfo != ipInfo) {
                    newInfoList.add(ipInfo)
                }
            }
        }

        // All matches expired: the expired entries are still returned to the caller, while entries
        // with expire before now are pruned from the cache immediately. The database write is left
        // in action, which refreshDnsUnion runs before its background fetch.
        if (newInfoList.isNotEmpty() && notExpiredList.isEmpty()) {
            flag = 2
            logger.debug(TAG, "all match ip expire:$findIpInfoList")
            //清理ts
            addressInfo.ipList.removeAll { it.expire < currentTimeMillis() }
            //更新内存
            val mapKey = dnsListManager.cacheKey(addressInfo.host, addressInfo.carrier)
            dnsListManager.cacheStore().memoryCache().put(mapKey, listOf(addressInfo))
            //更新数据库
            action = { databaseHelper.updateAddressInfo(addressInfo) }
        }

        if (newInfoList.isNotEmpty()) {
            logger.debug(TAG, "ip list cache hit :ip info $newInfoList")
            val resolvableIps = filterResolvableIps(newInfoList)
            if (resolvableIps.isEmpty()) {
                logger.debug(TAG, "cname list can not be explained")
            }
            // Flag 0 or 2 is returned even when no entry resolves and the list is empty.
            return Triple(flag, resolvableIps, action)
        }

        flag = 1
        logger.debug(TAG, "ip list cache not hit")
        return Triple(flag, emptyList(), action)

    }

    /**
     * Parses one response line of comma-separated fields. With five or more fields, the first
     * three are ip, ttl and weight, and the entry takes the given unit set. With fewer, the first
     * field becomes an ip with ttl 3600 and no set. Empty, blank or unparseable lines give null.
     */
    private fun parseIpInfo(
        host: String,
        carrier: String,
        line: String,
        dnUnitSet: String?
    ): IpInfo? {
        if (line.isEmpty()) {
            logger.debug(TAG, "parseIpInfo empty line.")
            return null
        }
        // Trimming removes all characters up to and including space, so a whitespace-only line
        // splits to nothing and returns null.
        val fields = line.trim { it <= ' ' }.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (fields.isEmpty()) return null
        if (fields.size < 5) {
            // A line like ",,," splits to nothing, because trailing empties are dropped, so fields[0]
            // is only checked when fields remain.
            if (fields[0].isEmpty()) return null
            return IpInfo(host, DnsType.TYPE_HTTP.value(), 3600L, carrier, fields[0])
        }
        val ip = fields[0]
        var info: IpInfo? = null
        try {
            val ttl = fields[1].toLong()
            val weight = fields[2].toInt()
            info = IpInfo(
                host,
                DnsType.TYPE_HTTP.value(),
                ttl,
                carrier,
                ip,
                weight = weight,
                dnUnitSet = dnUnitSet
            )
            logger.debug(TAG, "parseIpInfo--line:$line, info:$info")
        } catch (e: Throwable) {
            logger.error(TAG, "parseIpInfo--Exception:", e)
        }
        return info
    }

    /**
     * Reports a failed endpoint call, with the response message passed as chainId; nothing is
     * reported when statHelper is null.
     */
    private fun reportFailure(
        configHost: String,
        targetHost: String,
        chainId: String?
    ) {
        statHelper?.reportHttpDns(
            false,
            configHost,
            targetHost,
            dnsEnv.region(),
            deviceResource.deviceInfo().appId(),
            dnsConfig.aug(),
            chainId
        )
    }

    /**
     * Same report as reportFailure, with the success flag set.
     */
    private fun reportSuccess(
        configHost: String,
        targetHost: String,
        chainId: String?
    ) {
        statHelper?.reportHttpDns(
            true,
            configHost,
            targetHost,
            dnsEnv.region(),
            deviceResource.deviceInfo().appId(),
            dnsConfig.aug(),
            chainId
        )
    }

    /**
     * Returns true only when a domain name resolves to at least one address; literal IPs and
     * failures return false. For literals, inetAddress is filled only when it is unset, while a
     * resolved name always replaces inetAddress and inetAddressList.
     */
    private fun resolveInetAddress(info: IpInfo): Boolean {
        try {
            var inetAddressList: CopyOnWriteArrayList<InetAddress>
            if (isIpv6(info.ip)) {
                //ipv6
                val inetAddress = InetAddress.getByAddress(info.host, ipToBytes(info.ip))
                if (info.inetAddress == null) {
                    info.inetAddress = inetAddress
                }
                // An existing inetAddressList is never overwritten for literal IPs. An IPv4 literal
                // gets a one-address list too, so filterResolvableIps keeps it.
                if (info.inetAddressList != null) return false
                inetAddressList = CopyOnWriteArrayList(listOf(inetAddress))
            } else {
                if (isIpAddress(info.ip)) {
                    val inetAddress = InetAddress.getByName(info.ip)
                    if (info.inetAddress == null) {
                        info.inetAddress = inetAddress
                    }
                    if (info.inetAddressList != null) return false
                    inetAddressList = CopyOnWriteArrayList(listOf(inetAddress))
                } else {
                    //域名
                    InetAddress.getAllByName(info.ip)?.toList()?.takeIf {
                        it.isNotEmpty()
                    }?.let {
                        info.inetAddress = it.first()
                        //域名允许添加多个IP
                        info.inetAddressList = CopyOnWriteArrayList(it)
                        return true
                    }
                    return false
                }
            }
            info.inetAddressList = inetAddressList
            return false
        } catch (e: UnknownHostException) {
            logger.error(TAG, "create inetAddress fail ${info.ip}")
            return false
        }
    }

    /**
     * A null list is ignored, and literal IPs never stop the loop, so every literal before the
     * first resolved name gets its address list.
     */
    private fun resolveInetAddresses(list: List<IpInfo>?) {
        list?.let {
            val iterator = it.iterator()
            // 遇到第一个解析成功的域名即停止
            while (iterator.hasNext() && !resolveInetAddress(iterator.next())) {
            }
        }
    }

    /**
     * Rejects entries that failed recently, have a different port or a different carrier (ignoring
     * case). The unit set is compared, ignoring case, only when both the query and the entry have
     * one; for example, query set "s1" against an entry with no set is usable.
     */
    private fun isIpUsable(info: IpInfo, port: Int, dnUnitSet: String?, carrier: String): Boolean {
        // 30 分钟内失败过的 IP 不可用
        if (info.isFailedRecently(1800000L) || port != info.port ||
            !info.carrier.equals(toNonNullString(carrier), true)
        ) {
            return false
        }
        if (!dnUnitSet.isNullOrEmpty() && !info.dnUnitSet.isNullOrBlank()) {
            return toNonNullString(info.dnUnitSet).equals(dnUnitSet, true)
        }
        return true
    }

    /**
     * Applies the same carrier and unit-set rules as isIpUsable, but requires an equal ip instead
     * of checking recent failures.
     */
    private fun matchesIpInfo(info: IpInfo, ip: String, port: Int, dnUnitSet: String?, carrier: String): Boolean {
        if (ip != info.ip || port != info.port || !info.carrier.equals(toNonNullString(carrier), true)) {
            return false
        }
        if (!dnUnitSet.isNullOrEmpty() && !info.dnUnitSet.isNullOrBlank()) {
            return toNonNullString(info.dnUnitSet).equals(dnUnitSet, true)
        }
        return true
    }

    /**
     * Builds and sends the endpoint request for one host. The optional one-second sleep delays
     * background refreshes. The result is a pair of the new unit-set entity and the parsed IP
     * entries.
     */
    private fun requestDnsUnion(
        addressInfo: AddressInfo,
        sleep: Boolean,
        refreshSet: Boolean
    ): Pair<DomainUnitEntity?, List<IpInfo>>? {
        val carrier = deviceResource.deviceInfo().carrier()
        if (sleep) {
            Thread.sleep(1000L)
        }
        val host = addressInfo.host
        val path = ServerHostDefaults.dnsUnionPath()
        val request = ServerHostRequest<Pair<DomainUnitEntity?, List<IpInfo>>>(path, true)
        // A result counts as valid only when it has an entity and a non-empty IP list.
        request.setResultChecker { pair -> pair?.first != null && !pair.second.isNullOrEmpty() }
        val parsedRequest = request.setParser { response: ServerHostResponse? ->
            if (response != null && response.isSuccess()) {
                reportSuccess(path, addressInfo.host, response.message())
            } else {
                reportFailure(path, addressInfo.host, response?.message())
            }
            val body = response?.body()
            if (body != null) {
                val lines = body.lines()
                // A body with only blank lines gives null, as does a missing body; both are logged
                // before returning null.
                val result = if (lines.filter { it.isNotBlank() }.isEmpty()) {
                    logger.debug(TAG, "body is empty")
                    null
                } else {
                    // 第一行为单元化集合，其余行为 IP 信息
                    val entity = requestDnUnitSet(addressInfo.host, lines[0])
                    // The remaining lines become IP entries tagged with the new set. Lines that
                    // fail to parse are dropped, and when unit sets are disabled each entry's set
                    // is overwritten with the default.
                    val ipList = lines.filterIndexed { index, _ -> index > 0 }
                        .mapNotNull { parseIpInfo(host, toNonNullString(carrier), it, entity?.dnUnitSet) }
                        .map {
                            if (!dnsConfig.enableUnitSet()) {
                                it.dnUnitSet = DomainUnitManager.defaultDnUnitSet()
                            }
                            it
                        }
                    Pair(entity, ipList)
                }
                if (result != null) {
                    return@setParser result
                }
            }
            logger.warn(TAG, "response is empty")
            null
        }
        parsedRequest.addParam("dn", toNonNullString(host))
        parsedRequest.addParam("region", dnsEnv.region())
        parsedRequest.addParam("adg", deviceResource.deviceInfo().appId())
        // Sends the currently known set for the host, or the default set when none is known.
        val dnUnitSet = domainUnitManager.getDnUnitSet(toNonNullString(host))
        parsedRequest.addParam(
            "set",
            if (!dnUnitSet.isNullOrEmpty()) domainUnitManager.getDnUnitSet(toNonNullString(host)).toString()
            else DomainUnitManager.defaultDnUnitSet()
        )
        parsedRequest.addParam("refreshSet", refreshSet.toString())
        val aug = dnsConfig.aug()
        if (aug.isNotEmpty()) {
            parsedRequest.addParam("aug", aug)
        }
        return dnsServiceClient.sendRequest(parsedRequest)
    }

    /**
     * The created AddressInfo is not cached here; it enters the cache only after
     * mergeIpListAndNotify stores a non-empty result.
     */
    private fun getOrCreateAddressInfo(host: String): AddressInfo {
        val carrier = deviceResource.deviceInfo().carrier()
        return getAddressInfo(host) ?: AddressInfo(host, DnsType.TYPE_HTTP.value(), toNonNullString(carrier))
    }

    fun getDnUnitSet(host: String): String? {
        return domainUnitManager.getDnUnitSet(host)
    }

    /**
     * Returns null when another fetch for the same key is running or the client returns null.
     * Otherwise it returns the stored set, or null when the set is blank, together with the merged
     * IP list.
     */
    fun fetchDnsUnion(addressInfo: AddressInfo, sleep: Boolean, refreshSet: Boolean): Pair<String?, List<IpInfo>?>? {
        val key = dnsListManager.cacheKey(addressInfo.host, addressInfo.carrier)
        var result: Pair<String?, List<IpInfo>?>? = null
        // 同一个 key 同一时间只发起一个请求
        if (pendingHosts.add(key)) {
            try {
                val response = requestDnsUnion(addressInfo, sleep, refreshSet)
                if (response != null) {
                    result = Pair(
                        persistDnUnitSet(addressInfo, response.first),
                        mergeIpListAndNotify(key, addressInfo, response.second)
                    )
                }
            } finally {
                pendingHosts.remove(key)
            }
        }
        return result
    }

    /**
     * Returns the unit set and IPs for the index. On flag 1 it refreshes on this thread and reads
     * the cache again, without looking at the second flag. On flag 2 it returns the expired list
     * now and refreshes in the background without refreshing the set. With no known set it
     * refreshes on this thread, then looks up with the new set or an empty one.
     */
    fun lookupIpList(dnsIndex: DnsIndex): Pair<String, List<IpInfo>> {
        val dnUnitSet = getDnUnitSet(dnsIndex.host())
        return if (dnUnitSet != null) {
            logger.info(TAG, "dns unit cache hit $this for ${dnsIndex.host()}, start lookup from cache")
            val cached = lookupCachedIps(dnsIndex, dnUnitSet)
            val flag = cached.first
            var ipList = cached.second
            val action = cached.third
            if (flag == 1) {
                logger.debug(TAG, "ip list refresh now")
                refreshDnsUnion(dnsIndex.host(), false, true, true)
                ipList = lookupCachedIps(dnsIndex, dnUnitSet).second
            } else if (flag == 2) {
                logger.debug(TAG, "ip list async refresh")
                refreshDnsUnion(dnsIndex.host(), true, false, false, action)
            }
            Pair(dnUnitSet, ipList)
        } else {
            refreshDnsUnion(dnsIndex.host(), false, true, true)
            logger.info(TAG, "pull dns unit and ip list sync")
            val newDnUnitSet = getDnUnitSet(dnsIndex.host()) ?: ""
            Pair(newDnUnitSet, lookupCachedIps(dnsIndex, newDnUnitSet).second)
        }
    }

    /**
     * Runs actionBefore and then the fetch, either on the calling thread or on the device
     * executor. A synchronous call returns true only when both a set and a non-empty IP list were
     * stored; an asynchronous call always returns false at once.
     */
    fun refreshDnsUnion(
        addressInfo: AddressInfo,
        sleep: Boolean,
        sync: Boolean,
        refreshSet: Boolean,
        actionBefore: () -> Unit = {}
    ): Boolean {
        val refreshTask: () -> Boolean = {
            val result = fetchDnsUnion(addressInfo, sleep, refreshSet)
            result != null && result.first != null && !result.second.isNullOrEmpty()
        }
        return if (sync) {
            actionBefore()
            refreshTask()
        } else {
            deviceResource.executor().execute {
                actionBefore()
                refreshTask()
            }
            false
        }
    }

    /**
     * Delegates to the unit-set manager, passing every argument through unchanged.
     */
    fun updateDnUnitSet(host: String, dnUnitSet: String, expire: Long, type: String, refresh: Boolean): Boolean {
        return domainUnitManager.updateDnUnitSet(host, dnUnitSet, expire, type, refresh)
    }

    /**
     * Uses the cached AddressInfo for host, or an uncached new one for the current carrier.
     */
    fun refreshDnsUnion(
        host: String,
        sleep: Boolean,
        sync: Boolean,
        refreshSet: Boolean,
        actionBefore: () -> Unit = {}
    ): Boolean {
        return refreshDnsUnion(getOrCreateAddressInfo(host), sleep, sync, refreshSet, actionBefore)
    }

    fun getAddressInfo(host: String): AddressInfo? {
        return dnsListManager.getAddressInfo(host)
    }

    /**
     * Maps scheduler to sleep, the inverse of async to sync, and check to refreshSet.
     */
    fun refreshHost(host: String, scheduler: Boolean, async: Boolean, check: Boolean): Boolean =
        refreshDnsUnion(host, scheduler, !async, check)

}
