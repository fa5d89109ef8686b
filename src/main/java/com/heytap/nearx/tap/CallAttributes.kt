package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.util.Collections
import java.util.WeakHashMap

/**
 * Per-call storage, keyed by the call's identity: its CallStat, the time stamps of its phases,
 * its rtt and network type. Records are made on first use.
 */
object CallAttributes {
    /**
     * Fields are written after the map lock is released, so they are volatile to be seen by
     * threads that read through the map.
     */
    private class Attributes {
        @Volatile var callStat: CallStat? = null
        val timeStamps = TimeStamps()
        @Volatile var rtt: Long? = null
        @Volatile var networkType: Int? = null
    }

    /**
     * WeakHashMap is not thread-safe on its own, so it is wrapped. The weak keys let a call's
     * record go once nothing else holds the call.
     */
    private val calls = Collections.synchronizedMap(WeakHashMap<Call, Attributes>())

    /**
     * getOrPut is check-then-put. Holding the wrapper's own lock makes it atomic, so two threads
     * racing on a new call share one record.
     */
    private fun of(call: Call): Attributes = synchronized(calls) { calls.getOrPut(call) { Attributes() } }

    fun setCallStat(call: Call, stat: CallStat) {
        of(call).callStat = stat
    }

    /**
     * This is a read only and makes no record. A null call, or one never given a stat, yields
     * null.
     */
    fun getCallStat(call: Call?): CallStat? = call?.let { calls[it]?.callStat }

    /**
     * This creates the record, so the result is never null despite its type.
     */
    fun getTimeStamps(call: Call): TimeStamps? = of(call).timeStamps

    /** The address of the call's current connect attempt, as its connection path set it. */
    fun getTargetIp(call: Call): String? = call.targetIp

    /** The served client resolves with its own DNS, so no HTTP DNS type is known for a call here. */
    fun getDnsType(call: Call): Int? = null

    /**
     * This does not create a record. It is null until setRtt is called for the call.
     */
    fun getRtt(call: Call): Long? = calls[call]?.rtt

    fun setRtt(call: Call, rtt: Long) {
        of(call).rtt = rtt
    }

    fun setNetworkType(call: Call, network: Int) {
        of(call).networkType = network
    }

    /** The moments (ms) a call's phases started and ended; 0 until marked. */
    class TimeStamps {
        @Volatile private var callStart = 0L
        @Volatile private var callEnd = 0L
        @Volatile private var dnsStart = 0L
        @Volatile private var dnsEnd = 0L
        @Volatile private var connectStart = 0L
        @Volatile private var connectEnd = 0L
        @Volatile private var connectFailed = 0L
        @Volatile private var tlsStart = 0L
        @Volatile private var tlsEnd = 0L
        @Volatile private var requestHeadersStart = 0L
        @Volatile private var requestHeadersEnd = 0L
        @Volatile private var requestBodyStart = 0L
        @Volatile private var requestBodyEnd = 0L
        @Volatile private var responseHeadersStart = 0L
        @Volatile private var responseHeadersEnd = 0L
        @Volatile private var bodyStart = 0L
        @Volatile private var bodyEnd = 0L

        // SystemClock does not advance under Robolectric; the wall clock does.
        private fun now() = System.currentTimeMillis()

        /**
         * Each mark overwrites the last, so a repeated phase keeps only its latest time.
         */
        fun markCallStart() { callStart = now() }
        fun markCallEnd() { callEnd = now() }
        fun markDnsStart() { dnsStart = now() }
        fun markDnsEnd() { dnsEnd = now() }
        fun markConnectStart() { connectStart = now() }
        fun markConnectEnd() { connectEnd = now() }
        fun markConnectFailed() { connectFailed = now() }
        fun markSecureConnectStart() { tlsStart = now() }
        fun markSecureConnectEnd() { tlsEnd = now() }
        fun markRequestHeadersStart() { requestHeadersStart = now() }
        fun markRequestHeadersEnd() { requestHeadersEnd = now() }
        fun markRequestBodyStart() { requestBodyStart = now() }
        fun markRequestBodyEnd() { requestBodyEnd = now() }
        fun markResponseHeadersStart() { responseHeadersStart = now() }
        fun markResponseHeadersEnd() { responseHeadersEnd = now() }
        fun markResponseBodyStart() { bodyStart = now() }
        fun markResponseBodyEnd() { bodyEnd = now() }

        fun dnsStartTime() = dnsStart
        fun dnsEndTime() = dnsEnd
        fun connectStartTime() = connectStart
        fun connectEndTime() = connectEnd
        fun tlsStartTime() = tlsStart
        fun tlsEndTime() = tlsEnd
        /**
         * This is the headers' start, which is where a request begins.
         */
        fun requestStartTime() = requestHeadersStart
        fun responseHeadersStartTime() = responseHeadersStart
        fun responseHeadersEndTime() = responseHeadersEnd
        fun bodyStartTime() = bodyStart
        fun bodyEndTime() = bodyEnd
    }
}
