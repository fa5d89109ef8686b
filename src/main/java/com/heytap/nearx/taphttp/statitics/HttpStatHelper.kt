package com.heytap.nearx.taphttp.statitics

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.model.DnsType
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.io.IOException

/** Fills the statistics of HTTP calls and hands finished ones to the [StatisticCallback]. */
class HttpStatHelper @JvmOverloads constructor(
    private val context: Context?,
    private val callback: StatisticCallback?,
    private val logger: Logger? = null
) {

    /**
     * One HTTP DNS event per call. A null chainId is sent as "".
     */
    fun reportHttpDns(
        success: Boolean,
        configHost: String,
        targetHost: String,
        region: String,
        appId: String,
        aug: String,
        chainId: String?
    ) {
        record(EVENT_HTTP_DNS, linkedMapOf(
            "success" to success.toString(),
            "configHost" to configHost,
            "targetHost" to targetHost,
            "region" to region,
            "appId" to appId,
            "aug" to aug,
            "chainId" to (chainId ?: "")
        ))
    }

    /**
     * The nullable type aside, this always returns a new stat with its start time set.
     */
    fun callStart(host: String, path: String, networkType: Int): CallStat? =
        CallStat(host, path, networkType).also { it.commonStat.startTime = System.currentTimeMillis() }

    /**
     * Each attempt appends its address, so ipList holds every tried address in order. dnsType
     * keeps the last attempt's type.
     */
    fun connAcquire(stat: CallStat, ip: String, dnsType: DnsType, network: Int) {
        stat.commonStat.ipList.add(ip)
        stat.commonStat.dnsType = dnsType.name
    }

    fun connFailed(stat: CallStat, ip: String, dnsType: DnsType, ioe: IOException) {
        stat.commonStat.ipList.add(ip)
        stat.commonStat.dnsType = dnsType.name
        // Gives e.g. "connect <ip>: SocketTimeoutException timeout".
        stat.commonStat.errors.add("connect $ip: ${ioe.javaClass.simpleName} ${ioe.message}")
    }

    fun callResponseHeadersEnd(stat: CallStat, statusCode: Int) {
        stat.commonStat.statusCode = statusCode
    }

    fun callException(stat: CallStat, ioe: IOException) {
        stat.commonStat.errors.add("${ioe.javaClass.simpleName} ${ioe.message}")
    }

    /**
     * Each call overwrites success and endTime, so the last call wins.
     */
    fun callEnd(stat: CallStat, success: Boolean) {
        stat.commonStat.isSuccess = success
        stat.commonStat.endTime = System.currentTimeMillis()
    }

    fun callQuicEnd(stat: CallStat, success: Boolean) {
        callEnd(stat, success)
    }

    /** The body is the call's last step: the finished statistics are reported here. */
    fun callHttpBody(stat: CallStat, success: Boolean) {
        stat.httpStat.bodySuccess = success
        report(stat)
    }

    fun callQuicBody(stat: CallStat, success: Boolean) {
        stat.quicStat.quicSuccess = success
        report(stat)
    }

    /**
     * Sent once per body callback. Lists go as their toString, e.g. "[12, 30]". Errors are joined
     * with ";". bodySuccess is true if either the HTTP or the QUIC flag is.
     */
    private fun report(stat: CallStat) {
        record(EVENT_CALL, linkedMapOf(
            "host" to stat.host,
            "path" to stat.path,
            "networkType" to stat.networkType.toString(),
            "protocol" to stat.commonStat.protocol,
            "targetIp" to stat.commonStat.targetIp,
            "code" to stat.commonStat.statusCode.toString(),
            "success" to stat.commonStat.isSuccess.toString(),
            "bodySuccess" to (stat.httpStat.bodySuccess || stat.quicStat.quicSuccess).toString(),
            "errors" to stat.commonStat.errors.joinToString(";"),
            "dnsTimes" to stat.httpStat.dnsTimes.toString(),
            "connectTimes" to stat.httpStat.connectTimes.toString(),
            "tlsTimes" to stat.httpStat.tlsTimes.toString(),
            "requestTimes" to stat.httpStat.requestTimes.toString(),
            "responseHeaderTimes" to stat.httpStat.responseHeaderTimes.toString(),
            "bodyTime" to stat.httpStat.bodyTime.toString()
        ))
    }

    /**
     * With no callback the event is only logged; with no logger as well, it is dropped silently.
     */
    private fun record(eventId: String, map: Map<String, String>) {
        logger?.debug(TAG, "event $eventId $map")
        callback?.recordCustomEvent(context, APP_CODE, CATEGORY, eventId, map)
    }

    /**
     * These values are passed unchanged to every recordCustomEvent.
     */
    companion object {
        const val APP_CODE: Int = 20214
        const val CATEGORY = "10000"
        const val EVENT_CALL = "10001"
        const val EVENT_HTTP_DNS = "10003"
        private const val TAG = "HttpStatHelper"
    }
}
