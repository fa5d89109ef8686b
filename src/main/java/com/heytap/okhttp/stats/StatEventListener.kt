/*
 * Forwards every OkHttp call lifecycle event to an optional delegate listener, an event dispatcher
 * and a QUIC tracker, and marks each phase on the call's timestamp object. It also turns those
 * timestamps into DNS, connect, TLS, request and header durations and stores them in a CallStat
 * attached to the call. callStart creates and attaches the stat. The dns, connect and TLS end
 * events fill the listener's duration fields. newSteam flushes and resets them between attempts.
 * Response headers close the stat for non-3xx codes, and callEnd or callFailed report the body
 * result. The duration fields belong to the listener instance, not to the call, so they describe
 * one call only if each call gets its own listener.
 */
package com.heytap.okhttp.stats

import android.os.SystemClock

import com.heytap.common.NetworkEvent.*
import com.heytap.common.event.CallInfo
import com.heytap.common.event.EventDispatcher
import com.heytap.common.model.DnsType
import com.heytap.common.util.ensure
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.CallAttributes
import com.heytap.nearx.tap.CallStatTracker
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.tap.RequestTracker
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Every constructor argument may be null, and each callback skips whichever collaborator is
 * missing.
 */
class StatEventListener(private val delegate: EventListener?,
                        private val eventDispatcher: EventDispatcher?,
                        private val statHelper: HttpStatHelper?) : EventListener() {

    /**
     * The duration of the latest DNS lookup in this attempt; it stays above zero until resetTimes,
     * which lets dnsEnd detect a repeated lookup.
     */
    private var dnsTime: Long = 0
    private var connectTime: Long = 0
    private var tlsTime: Long = 0
    private var requestTime: Long = 0
    private var responseHeaderTime: Long = 0
    /**
     * Collects the durations of repeated DNS, connect and TLS phases. Its string form is appended
     * to httpStat.extraTimes when a connection is acquired or fails, and it is reset right after.
     */
    private var extraTime: ExtraTime = ExtraTime()
    /**
     * The QUIC tracker is built only when a stat helper exists, because it is constructed from
     * that helper.
     */
    private val quicHelper: CallStatTracker? = if (null != statHelper) {
        CallStatTracker(statHelper)
    } else {
        null
    }

    /**
     * A new CallEventInfo wrapper is created for each dispatch; it is not cached per call.
     */
    private fun wrapCall(call: Call): CallInfo {
        return CallEventInfo(call)
    }

    /**
     * When the stat is null nothing is stored. Every later stat update in this listener goes
     * through getCallStat, so it only happens for calls that received a stat here.
     */
    private fun attachCallStat(call: Call, callStat: CallStat?) {
        callStat?.let {
            CallAttributes.setCallStat(call, it)
        }
    }

    /**
     * Appends one value to each of the five lists, so the entries at one index across the lists
     * describe one attempt. It is called on retry (newSteam), when the headers close the stat, and
     * on failure.
     */
    private fun recordPhaseTimes(callStat: CallStat) {
        callStat.httpStat.dnsTimes.add(dnsTime)
        callStat.httpStat.connectTimes.add(connectTime)
        callStat.httpStat.tlsTimes.add(tlsTime)
        callStat.httpStat.requestTimes.add(requestTime)
        callStat.httpStat.responseHeaderTimes.add(responseHeaderTime)
    }

    /**
     * The match ignores case, so "quic" and "QUIC" both select the QUIC branches.
     */
    private fun isQuicProtocol(protocol: String) = protocol.equals("QUIC", ignoreCase = true)
    private fun getCallStat(call: Call?): CallStat? = CallAttributes.getCallStat(call)

    /**
     * Prepares the listener and the stat for the next attempt. The protocol is emptied so the next
     * connection sets it, and the QUIC start time restarts at the current uptime.
     */
    private fun resetTimes(callStat: CallStat) {
        dnsTime = 0L
        connectTime = 0L
        tlsTime = 0L
        requestTime = 0L
        responseHeaderTime = 0L
        extraTime.reset()
        callStat.commonStat.protocol = ""
        callStat.quicStat.quicStartTime = SystemClock.uptimeMillis()
        callStat.quicStat.quicDnsTime = 0L
        callStat.quicStat.quicConnectTime = 0L
        callStat.quicStat.quicHeaderTime = 0L

        callStat.quicStat.quicErrorMessage.clear()
    }

    /**
     * On normal completion the body duration is the body end mark minus the body start mark. It
     * goes to the QUIC or HTTP body stat depending on the protocol recorded for the call.
     */
    override fun callEnd(call: Call) {
        super.callEnd(call)
        delegate?.callEnd(call)
        eventDispatcher?.dispatch(CALL_END, wrapCall(call))
        quicHelper?.callEnd(call)
        val cellTiming = CallAttributes.getTimeStamps(call)
        // The end mark is set before the stat block reads the body times.
        cellTiming?.markCallEnd()
        getCallStat(call)?.let {
            val isQuic = isQuicProtocol(it.commonStat.protocol)
            if (isQuic) {
                // Without a timestamp object neither the body time nor the body report is
                // produced.
                cellTiming?.let { timing ->
                    it.quicStat.quicBodyTime = timing.bodyEndTime() - timing.bodyStartTime()
                    statHelper?.callQuicBody(it, true)
                }
            } else {
                cellTiming?.let { timing ->
                    it.httpStat.bodyTime = timing.bodyEndTime() - timing.bodyStartTime()
                    statHelper?.callHttpBody(it, true)
                }
            }
        }

    }

    /**
     * Reports the exception to the stat helper before any times are appended or the stat is
     * closed.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        delegate?.callFailed(call, ioe)
        eventDispatcher?.dispatch(CALL_FAILED, wrapCall(call), ioe)
        quicHelper?.callFailed(call, ioe)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markCallEnd()
        getCallStat(call)?.apply {
            statHelper?.callException(this, ioe)

            // On failure there is no response header, so requestTime is taken up to the header
            // start mark and responseHeaderTime is forced to 0 before the phase times are
            // appended. A failure after the headers ended the stat (bodyException) is the body's.
            if (!bodyException) CallAttributes.getTimeStamps(call)?.let { cellTime ->
                requestTime = cellTime.responseHeadersStartTime() - cellTime.requestStartTime();
                responseHeaderTime = 0L;
                recordPhaseTimes(this);
            }

            // The stat is closed with success false, unless the headers already closed it. The body
            // stat is then sent with false for whichever protocol was last set on commonStat.
            if (!bodyException) statHelper?.callEnd(this, false)


            // The body stat is always reported as failed here, even when bodyException shows the
            // headers already ended the stat.
            if (isQuicProtocol(this.commonStat.protocol)) {
                statHelper?.callQuicBody(this, false)
            } else {
                statHelper?.callHttpBody(this, false)
            }
        }
    }

    /**
     * Creates the stat from the request's host, encoded path and network type, then attaches it so
     * every later callback can find it.
     */
    override fun callStart(call: Call) {
        super.callStart(call)
        delegate?.callStart(call)
        eventDispatcher?.dispatch(CALL_START, wrapCall(call))
        quicHelper?.callStart(call)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markCallStart()

        val url = call.request().url

        val callStat = statHelper?.callStart(url.host(), url.encodedPath(), call.request().networkType())
        attachCallStat(call, callStat)

    }

    /**
     * The connect duration is the connect end mark minus the connect start mark. For example, a
     * first connect from 100 to 160 sets connectTime to 60. A second connect from 200 to 230
     * stores 30 in extraTime.connect and also overwrites connectTime with 30.
     */
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        delegate?.connectEnd(call, inetSocketAddress, proxy, protocol)
        eventDispatcher?.dispatch(CONNECTION_END, wrapCall(call), inetSocketAddress, proxy, protocol
                ?: Any(), call.request().url.toString())
        quicHelper?.connectEnd(call, inetSocketAddress, proxy, protocol)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markConnectEnd()

        getCallStat(call)?.let { stat ->
            cellTiming?.let {
                val diff = it.connectEndTime() - it.connectStartTime()
                // A connectTime above zero means a connect already finished in this attempt,
                // because only resetTimes sets it back to zero.
                if (connectTime > 0L) {
                    extraTime.connect = diff;
                }
                connectTime = diff;
                // The QUIC connect time is always overwritten, so it keeps only the latest
                // connect.
                stat.quicStat.quicConnectTime = diff
            }
        }
    }

    /**
     * On a failed route this records the target IP and protocol, flushes extraTime, and reports
     * the failure together with the address and DNS type.
     */
    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        delegate?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        eventDispatcher?.dispatch(CONNECTION_FAILED, wrapCall(call), inetSocketAddress, proxy, ioe)
        quicHelper?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markConnectFailed()


        getCallStat(call)?.apply {
            //设置targetIP 以及 对应的protocol
            commonStat.targetIp = CallAttributes.getTargetIp(call)?:""

            // This runs before the protocol is overwritten, so the RTT is taken only when the
            // previous attempt's protocol was QUIC.
            if (isQuicProtocol(commonStat.protocol)) {
                quicStat.quicRtt = CallAttributes.getRtt(call) ?: 0L
            }

            // With no negotiated protocol the failure is recorded as "HTTP".
            commonStat.protocol = protocol?.name ?: "HTTP";
            httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            statHelper?.connFailed(this, inetSocketAddress.address?.hostAddress.ensure(), DnsType.fromValue(CallAttributes.getDnsType(call).ensure()), ioe)
        }
    }

    override fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectSocketEnd(call, inetSocketAddress, proxy)
        delegate?.connectSocketEnd(call, inetSocketAddress, proxy)
        quicHelper?.connectSocketEnd(call, inetSocketAddress, proxy)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        delegate?.connectStart(call, inetSocketAddress, proxy)
        eventDispatcher?.dispatch(CONNECTION_START, wrapCall(call), inetSocketAddress, proxy)
        quicHelper?.connectStart(call, inetSocketAddress, proxy)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markConnectStart()
        // Clears the stored RTT, so connectFailed cannot pick up a value left over from an earlier
        // QUIC connection.
        CallAttributes.setRtt(call, 0L)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        delegate?.connectionAcquired(call, connection)
        // The network type is stored on the call before the event is dispatched, so listeners of
        // CONNECTION_ACQUIRED can already read it.
        CallAttributes.setNetworkType(call, connection.route().address().network)

        eventDispatcher?.dispatch(CONNECTION_ACQUIRED, wrapCall(call), connection.route()?.socketAddress()
                ?: "")
        quicHelper?.connectionAcquired(call, connection)
        // Computed outside the stat block, so RequestTracker receives the target IP even when the
        // call has no stat.
        val targetIp: String = connection.route().socketAddress().address?.hostAddress.ensure()
        getCallStat(call)?.let {
            it.commonStat.targetIp = targetIp
            it.commonStat.protocol = connection.protocol()?.name.ensure()
            // Extra times gathered while establishing this connection are flushed into the stat,
            // and extraTime is then cleared for the next one.
            it.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()
            statHelper?.connAcquire(it, connection.route().socketAddress()?.address?.hostAddress.ensure(), DnsType.fromValue(connection.route().dnsType.ensure()), connection.route().address().network)

            //根据判断,quic
            if (connection is QuicConnection) {
                // Only QUIC connections report an RTT. It is stored both on the call and in the
                // QUIC stat.
                val rtt = connection.rtt()
                CallAttributes.setRtt(call, rtt)
                it.quicStat.quicRtt = rtt
            }

            // InetAddress.getHostName may do a reverse lookup when the address was built without a
            // name. The result replaces the domain set at dnsStart.
            connection.route().socketAddress().address?.hostName?.let { hostName ->
                it.quicStat.quicDomain = hostName
            }
        }

        RequestTracker.instance.recordTargetIp(call.request(), targetIp)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        delegate?.connectionReleased(call, connection)
        eventDispatcher?.dispatch(CONNECTION_RELEASED, wrapCall(call), connection)
        quicHelper?.connectionReleased(call, connection)
    }

    /**
     * Same scheme as connectEnd. A repeated lookup in one attempt moves its duration into
     * extraTime.dns, and dnsTime and quicDnsTime keep the latest value.
     */
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domainName, inetAddressList)
        delegate?.dnsEnd(call, domainName, inetAddressList)
        eventDispatcher?.dispatch(DNS_END, wrapCall(call), domainName, inetAddressList)
        quicHelper?.dnsEnd(call, domainName, inetAddressList)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markDnsEnd()
        getCallStat(call)?.let { stat ->
            cellTiming?.let {
                val diff = it.dnsEndTime() - it.dnsStartTime()
                if (dnsTime > 0L) {
                    extraTime.dns = diff
                }
                dnsTime = diff
                stat.quicStat.quicDnsTime = diff
            }
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        delegate?.dnsStart(call, domainName)
        eventDispatcher?.dispatch(DNS_START, wrapCall(call), domainName)
        quicHelper?.dnsStart(call, domainName)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markDnsStart()
        getCallStat(call)?.let {
            // A provisional domain that connectionAcquired may overwrite with the route's host
            // name.
            it.quicStat.quicDomain = domainName
        }

    }

    /**
     * A new stream starts another attempt. The previous attempt's durations are saved before they
     * are cleared.
     */
    override fun newSteam(call: Call) {
        super.newSteam(call)
        delegate?.newSteam(call)
        quicHelper?.newSteam(call)

        getCallStat(call)?.let {
            //多次尝试时,先记录上一次的耗时再重置
            if (it.commonStat.protocols.size > 1) {
                recordPhaseTimes(it);
                resetTimes(it);
            }
        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        delegate?.requestBodyEnd(call, byteCount)
        eventDispatcher?.dispatch(REQUEST_BODY_END, wrapCall(call), byteCount)
        quicHelper?.requestBodyEnd(call, byteCount)
        val cellTiming = CallAttributes.getTimeStamps(call)
        // Only the timestamp is marked; the request body duration is not copied into the stat.
        cellTiming?.markRequestBodyEnd()
    }

    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        delegate?.requestBodyStart(call)
        eventDispatcher?.dispatch(REQUEST_BODY_START, wrapCall(call))
        quicHelper?.requestBodyStart(call)
        val cellTiming = CallAttributes.getTimeStamps(call)
        // The mark is read later through the timestamp object, not by this listener.
        cellTiming?.markRequestBodyStart()
    }

    /**
     * Forwarded to the delegate and the QUIC tracker only; this event is neither dispatched nor
     * timed.
     */
    override fun requestEnd(call: Call, success: Boolean) {
        super.requestEnd(call, success)
        delegate?.requestEnd(call, success)
        quicHelper?.requestEnd(call, success)
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        delegate?.requestHeadersEnd(call, request)
        eventDispatcher?.dispatch(REQUEST_HEADER_END, wrapCall(call), request)
        quicHelper?.requestHeadersEnd(call, request)
        val cellTiming = CallAttributes.getTimeStamps(call)
        // Only the mark is set. Request time is measured later, from the request start mark.
        cellTiming?.markRequestHeadersEnd()
    }

    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        delegate?.requestHeadersStart(call)
        eventDispatcher?.dispatch(REQUEST_HEADER_START, wrapCall(call))
        quicHelper?.requestHeadersStart(call)
        val cellTiming = CallAttributes.getTimeStamps(call)
        // Marks the header start, which the timestamp object may use as the request start.
        cellTiming?.markRequestHeadersStart()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        delegate?.responseBodyEnd(call, byteCount)
        eventDispatcher?.dispatch(RESPONSE_BODY_END, wrapCall(call), byteCount)
        quicHelper?.responseBodyEnd(call, byteCount)

        val cellTiming = CallAttributes.getTimeStamps(call)
        // The body end mark is read by callEnd to compute the body duration.
        cellTiming?.markResponseBodyEnd()
    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        delegate?.responseBodyStart(call)
        eventDispatcher?.dispatch(RESPONSE_BODY_START, wrapCall(call))
        quicHelper?.responseBodyStart(call)
        val cellTiming = CallAttributes.getTimeStamps(call)
        // Paired with markResponseBodyEnd for the body duration in callEnd.
        cellTiming?.markResponseBodyStart()
    }

    /**
     * Forwarded only; success and response are not used for statistics here.
     */
    override fun responseEnd(call: Call, success: Boolean, response: Response?) {
        super.responseEnd(call, success, response)
        delegate?.responseEnd(call, success, response)
        quicHelper?.responseEnd(call, success, response)

    }

    /**
     * Records the status code, computes the header time, and closes the stat unless the response
     * is a redirect.
     */
    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        delegate?.responseHeadersEnd(call, response)
        eventDispatcher?.dispatch(RESPONSE_HEADER_END, wrapCall(call), response)
        quicHelper?.responseHeadersEnd(call, response)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markResponseHeadersEnd()

        // The response code is recorded in RequestTracker even when the call has no stat.
        RequestTracker.instance.recordResponseCode(call.request(), response.code.ensure())


        //返回结束的时候,做的操作
        getCallStat(call)?.apply {
            val statusCode = response.code.ensure()
            statHelper?.callResponseHeadersEnd(this,statusCode)
            CallAttributes.getTimeStamps(call)?.let {
                if (isQuicProtocol(this.commonStat.protocol)) {
                    // For example, a request start of 1000 and a headers end of 1250 give a QUIC
                    // header time of 250, after which the QUIC stage is reported as successful.
                    quicStat.quicHeaderTime = it.responseHeadersEndTime() - it.requestStartTime();
                    statHelper?.callQuicEnd(this, true)
                }
                // Measured from the request start, so it includes requestTime. With a request
                // start of 1000, headers starting at 1100 and ending at 1250, requestTime is 100
                // and responseHeaderTime is 250.
                responseHeaderTime = it.responseHeadersEndTime() - it.requestStartTime();
            }

            //判断,如果响应状态不在[300,399],需要记录end
            if (statusCode < 300 || statusCode > 399) {
                recordPhaseTimes(this)

                statHelper?.callEnd(this, true)

                // Marks the stat as already closed, so callFailed neither appends times nor ends
                // it a second time.
                bodyException = true
            }


        }


    }

    /**
     * The request duration runs from the request start mark to the first response header byte.
     */
    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        delegate?.responseHeadersStart(call)
        eventDispatcher?.dispatch(RESPONSE_HEADER_START, wrapCall(call))
        quicHelper?.responseHeadersStart(call)

        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markResponseHeadersStart()
        //设置requestTime
        getCallStat(call)?.let {
            CallAttributes.getTimeStamps(call)?.let { cellTime ->
                requestTime = cellTime.responseHeadersStartTime() - cellTime.requestStartTime();
            }
        }
    }

    /**
     * The TLS duration follows the same repeat rule as DNS and connect, but no QUIC field receives
     * it.
     */
    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)
        delegate?.secureConnectEnd(call, handshake)
        eventDispatcher?.dispatch(SECURE_CONNECT_END, wrapCall(call), handshake
                ?: Any(), call.request().url.toString())
        quicHelper?.secureConnectEnd(call, handshake)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markSecureConnectEnd()
        getCallStat(call)?.let { stat ->
            cellTiming?.let {
                val diff = it.tlsEndTime() - it.tlsStartTime()
                // A TLS time above zero means an earlier handshake already finished in this
                // attempt, so the new duration is also stored as extra time.
                if (tlsTime > 0L) {
                    extraTime.tls = diff;
                }
                tlsTime = diff
            }
        }
    }

    /**
     * Only the start mark is set here; secureConnectEnd turns it into a duration.
     */
    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        delegate?.secureConnectStart(call)
        eventDispatcher?.dispatch(SECURE_CONNECT_START, wrapCall(call))
        quicHelper?.secureConnectStart(call)
        val cellTiming = CallAttributes.getTimeStamps(call)
        cellTiming?.markSecureConnectStart()
    }
}
