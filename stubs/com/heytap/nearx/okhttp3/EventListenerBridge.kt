// Stand-in for the okhttp fork's own event plumbing: turns the served okhttp3 client's events for
// one call into the fork's EventListener calls, and emits the fork-only ones (newSteam before each
// connect attempt, connectSocketEnd once TCP is up, requestEnd once the request is sent, responseEnd
// after the body or on failure).
package com.heytap.nearx.okhttp3

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

class EventListenerBridge(served: okhttp3.Call, private val listener: EventListener) : okhttp3.EventListener() {
    private val call = Call.of(served)
    private var attempt: Pair<InetSocketAddress, Proxy>? = null
    private var socketUp = false
    private var requestOpen = false
    private var responseDone = false
    private var response: Response? = null
    private val connections = java.util.IdentityHashMap<okhttp3.Connection, Connection>()

    companion object {
        /** An `OkHttpClient.Builder().eventListenerFactory` giving each call its own fork listener. */
        @JvmStatic
        fun factory(create: () -> EventListener): okhttp3.EventListener.Factory =
            okhttp3.EventListener.Factory { EventListenerBridge(it, create()) }
    }

    override fun callStart(call: okhttp3.Call) = listener.callStart(this.call)

    override fun dnsStart(call: okhttp3.Call, domainName: String) = listener.dnsStart(this.call, domainName)

    override fun dnsEnd(call: okhttp3.Call, domainName: String, inetAddressList: List<InetAddress>) =
        listener.dnsEnd(this.call, domainName, inetAddressList)

    override fun connectStart(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        attempt = inetSocketAddress to proxy
        socketUp = false
        this.call.targetIp = inetSocketAddress.address?.hostAddress
        listener.newSteam(this.call)
        listener.connectStart(this.call, inetSocketAddress, proxy)
    }

    private fun socketEnd(inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        if (!socketUp) {
            socketUp = true
            listener.connectSocketEnd(call, inetSocketAddress, proxy)
        }
    }

    override fun secureConnectStart(call: okhttp3.Call) {
        // TLS starts on the connected socket of the attempt in progress.
        attempt?.let { (address, proxy) -> socketEnd(address, proxy) }
        listener.secureConnectStart(this.call)
    }

    override fun secureConnectEnd(call: okhttp3.Call, handshake: okhttp3.Handshake?) =
        listener.secureConnectEnd(this.call, handshake?.let { Handshake(it) })

    override fun connectEnd(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: okhttp3.Protocol?) {
        socketEnd(inetSocketAddress, proxy)
        listener.connectEnd(this.call, inetSocketAddress, proxy, Protocol.of(protocol))
    }

    override fun connectFailed(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: okhttp3.Protocol?, ioe: IOException) =
        listener.connectFailed(this.call, inetSocketAddress, proxy, Protocol.of(protocol), ioe)

    // One wrapper per served connection within the call, so acquired and released see the same one.
    private fun wrap(connection: okhttp3.Connection): Connection =
        connections.getOrPut(connection) { ServedConnection(connection, this.call.request().networkType()) }

    override fun connectionAcquired(call: okhttp3.Call, connection: okhttp3.Connection) =
        listener.connectionAcquired(this.call, wrap(connection))

    override fun connectionReleased(call: okhttp3.Call, connection: okhttp3.Connection) =
        listener.connectionReleased(this.call, wrap(connection))

    override fun requestHeadersStart(call: okhttp3.Call) {
        requestOpen = true
        listener.requestHeadersStart(this.call)
    }

    override fun requestHeadersEnd(call: okhttp3.Call, request: okhttp3.Request) {
        listener.requestHeadersEnd(this.call, Request.of(request))
        if (request.body == null) requestEnd(true)
    }

    override fun requestBodyStart(call: okhttp3.Call) = listener.requestBodyStart(this.call)

    override fun requestBodyEnd(call: okhttp3.Call, byteCount: Long) {
        listener.requestBodyEnd(this.call, byteCount)
        requestEnd(true)
    }

    override fun requestFailed(call: okhttp3.Call, ioe: IOException) = requestEnd(false)

    private fun requestEnd(success: Boolean) {
        if (requestOpen) {
            requestOpen = false
            listener.requestEnd(call, success)
        }
    }

    override fun responseHeadersStart(call: okhttp3.Call) {
        requestEnd(true)
        responseDone = false
        listener.responseHeadersStart(this.call)
    }

    override fun responseHeadersEnd(call: okhttp3.Call, response: okhttp3.Response) {
        this.response = Response(response)
        listener.responseHeadersEnd(this.call, this.response!!)
    }

    override fun responseBodyStart(call: okhttp3.Call) = listener.responseBodyStart(this.call)

    override fun responseBodyEnd(call: okhttp3.Call, byteCount: Long) {
        listener.responseBodyEnd(this.call, byteCount)
        responseEnd(true)
    }

    override fun responseFailed(call: okhttp3.Call, ioe: IOException) = responseEnd(false)

    private fun responseEnd(success: Boolean) {
        if (!responseDone) {
            responseDone = true
            listener.responseEnd(call, success, response)
        }
    }

    override fun callEnd(call: okhttp3.Call) = listener.callEnd(this.call)

    override fun callFailed(call: okhttp3.Call, ioe: IOException) {
        requestEnd(false)
        responseEnd(false)
        listener.callFailed(this.call, ioe)
    }
}
