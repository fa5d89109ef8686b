package com.heytap.nearx.taphttp.core

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.api.IpVerifier
import com.heytap.common.api.RequestHeaderHandler
import com.heytap.common.api.ResponseHeaderInterceptor
import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.DnsResponse
import com.heytap.common.call.CallEventListener
import com.heytap.common.event.EventDispatcher
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.common.model.DnsType
import com.heytap.common.util.isIpAddress
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The network core's hub: components, lookups through the interceptors, headers and events. */
class HeyCenter(@JvmField val context: Context, @JvmField val logger: Logger) {

    /**
     * Keyed by class. Registering a second component for the same class replaces the first.
     */
    private val components = ConcurrentHashMap<Class<*>, Any>()
    /**
     * Copy-on-write lists let handlers be added while a lookup or header pass iterates; the pass
     * works on a snapshot.
     */
    private val lookupInterceptors = CopyOnWriteArrayList<LookupInterceptor>()
    private val requestHeaderHandlers = CopyOnWriteArrayList<RequestHeaderHandler>()
    private val responseHeaderInterceptors = CopyOnWriteArrayList<ResponseHeaderInterceptor>()

    val eventDispatcher = EventDispatcher()

    fun getContext(): Context = context

    fun getLogger(): Logger = logger

    /**
     * The cast is unchecked. regComponent's signature ties each value to its class key, so it
     * holds for components registered that way.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getComponent(clazz: Class<T>): T? = components[clazz] as T?

    fun <T : Any> regComponent(clazz: Class<T>, component: T) {
        components[clazz] = component
    }

    fun addLookupInterceptors(interceptor: LookupInterceptor) {
        lookupInterceptors.add(interceptor)
    }

    fun addRequestHeaderHandle(handler: RequestHeaderHandler) {
        requestHeaderHandlers.add(handler)
    }

    fun addResponseHeaderInterceptors(interceptor: ResponseHeaderInterceptor) {
        responseHeaderInterceptors.add(interceptor)
    }

    fun registerEvent(listener: CallEventListener) {
        eventDispatcher.register(listener)
    }

    /** Looks [host] up through the interceptors; the last step asks the system resolver. */
    @Throws(UnknownHostException::class)
    fun lookup(host: String, port: Int? = null): DnsResponse =
        RealChain(lookupInterceptors.toList(), 0, DnsRequest(host, port)).proceed(DnsRequest(host, port))

    /** The headers every registered handler adds to a request to [url]; later handlers win. */
    fun requestHeaders(url: String): Map<String, String> {
        // Insertion order is kept. A key that a later handler overrides keeps its first position
        // but takes the later value.
        val headers = linkedMapOf<String, String>()
        requestHeaderHandlers.forEach { headers.putAll(it.handleRequestHeader(url)) }
        return headers
    }

    fun handleResponseHeaders(url: String, headerGet: (String) -> String?) {
        // Every interceptor sees every response, in the order it was added.
        responseHeaderInterceptors.forEach { it.handleResponseHeader(url, headerGet) }
    }

    /**
     * Each proceed builds the next link with index + 1. An interceptor that never calls proceed
     * ends the lookup with its own answer. One that calls proceed twice runs the rest of the chain
     * twice.
     */
    private inner class RealChain(
        private val interceptors: List<LookupInterceptor>,
        private val index: Int,
        private val request: DnsRequest
    ) : LookupInterceptor.Chain {
        override fun request(): DnsRequest = request

        override fun proceed(request: DnsRequest): DnsResponse {
            // Past the last interceptor the system resolver answers. With no interceptors
            // registered, it is the only step.
            if (index < interceptors.size) {
                return interceptors[index].intercept(RealChain(interceptors, index + 1, request))
            }
            return systemLookup(request)
        }
    }

    /**
     * getAllByName throws UnknownHostException for an unresolvable host, and that exception leaves
     * lookup. Otherwise each address becomes its own IpInfo with a TTL of 60, local type, and port
     * 0 when none was given.
     */
    private fun systemLookup(request: DnsRequest): DnsResponse {
        val host = request.target.host
        val addresses = InetAddress.getAllByName(host)
        logger.debug(TAG, "system dns $host -> ${addresses.map { it.hostAddress }}")
        return DnsResponse(addresses.map {
            IpInfo(
                host, DnsType.TYPE_LOCAL.value(), SYSTEM_DNS_TTL, "", it.hostAddress ?: "",
                request.target.port ?: 0,
                inetAddress = it, inetAddressList = CopyOnWriteArrayList(listOf(it))
            )
        })
    }

    companion object {
        private const val TAG = "HeyCenter"
        private const val SYSTEM_DNS_TTL = 60L

        /**
         * Static, so it is shared by every HeyCenter. It starts with just the IpVerifier.
         */
        private val services = ConcurrentHashMap<Class<*>, Any>(mapOf(IpVerifier::class.java to object : IpVerifier {
            override fun verifyAsIpAddress(host: String) = isIpAddress(host)
        }))

        /**
         * A cached pool makes threads on demand and reuses idle ones. Daemon threads keep it from
         * holding the process open. Threads are named tap-io-1, tap-io-2 and so on.
         */
        @JvmField
        val IOExcPool: ExecutorService = Executors.newCachedThreadPool(object : java.util.concurrent.ThreadFactory {
            private val count = AtomicInteger()
            override fun newThread(r: Runnable): Thread =
                Thread(r, "tap-io-${count.incrementAndGet()}").apply { isDaemon = true }
        })

        /**
         * Null for any class not in the services map.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> getService(clazz: Class<T>): T? = services[clazz] as T?
    }
}
