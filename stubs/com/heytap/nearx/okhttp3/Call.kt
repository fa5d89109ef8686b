// Stand-in for the okhttp fork's com.heytap.nearx.okhttp3 Call, Request, HttpUrl, Response and
// Handshake: one thin wrapper per served okhttp3 object, so callers can key on identity.
package com.heytap.nearx.okhttp3

import java.util.Collections
import java.util.WeakHashMap

/** The fork's call; [targetIp] and [dnsType] tell the address of its current connect attempt. */
class Call private constructor(val delegate: okhttp3.Call) {
    private val request: Request = Request.of(delegate.request())

    @Volatile
    var targetIp: String? = null

    @Volatile
    var dnsType: Int? = null

    fun request(): Request = request

    companion object {
        private val calls = Collections.synchronizedMap(WeakHashMap<okhttp3.Call, Call>())

        @JvmStatic
        fun of(call: okhttp3.Call): Call = calls.getOrPut(call) { Call(call) }
    }
}

class Request private constructor(val delegate: okhttp3.Request) {
    @JvmField
    val url: HttpUrl = HttpUrl(delegate.url)

    /** The network the request is bound to, as a [NetworkType] tag on the served request; 0 = default. */
    fun networkType(): Int = delegate.tag(NetworkType::class.java)?.value ?: NetworkType.DEFAULT

    /** A served-request tag choosing the network a request goes out on. */
    class NetworkType(val value: Int) {
        companion object {
            const val DEFAULT = 0
        }
    }

    companion object {
        private val requests = Collections.synchronizedMap(WeakHashMap<okhttp3.Request, Request>())

        @JvmStatic
        fun of(request: okhttp3.Request): Request = requests.getOrPut(request) { Request(request) }
    }
}

class HttpUrl(val delegate: okhttp3.HttpUrl) {
    fun host(): String = delegate.host
    fun encodedPath(): String = delegate.encodedPath
    override fun toString(): String = delegate.toString()
}

class Response(val delegate: okhttp3.Response) {
    @JvmField
    val code: Int = delegate.code
}

class Handshake(val delegate: okhttp3.Handshake)
