// Stand-in for the okhttp fork's com.heytap.nearx.okhttp3 Call, Request, HttpUrl, Response and
// Handshake: one thin wrapper per served okhttp3 object, so callers can key on identity.
package com.heytap.nearx.okhttp3

import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** The fork's call; [targetIp] is the address of its current connect attempt. */
class Call private constructor(val delegate: okhttp3.Call) {
    private val request: Request = Request.of(delegate.request())

    @Volatile
    var targetIp: String? = null

    fun request(): Request = request

    companion object {
        private val calls = WeakHashMap<okhttp3.Call, WeakReference<Call>>()

        /** The wrapper of a served call: the same one while anything holds it (its bridge does). */
        @JvmStatic
        fun of(call: okhttp3.Call): Call = wrapper(calls, call) { Call(call) }
    }
}

class Request private constructor(val delegate: okhttp3.Request) {
    @JvmField
    val url: HttpUrl = HttpUrl(delegate.url)

    /** The network the request is bound to, as a [NetworkType] tag on the served request; 0 = default. */
    fun networkType(): Int = delegate.tag(NetworkType::class.java)?.value ?: NetworkType.DEFAULT

    class NetworkType(val value: Int) {
        companion object {
            const val DEFAULT = 0
        }
    }

    companion object {
        private val requests = WeakHashMap<okhttp3.Request, WeakReference<Request>>()

        /** The wrapper of a served request: the same one while anything holds it (its call does). */
        @JvmStatic
        fun of(request: okhttp3.Request): Request = wrapper(requests, request) { Request(request) }
    }
}

// Weak values: a wrapper holds its served object, so a strong value would keep the key alive.
internal fun <K, V> wrapper(cache: WeakHashMap<K, WeakReference<V>>, key: K, create: () -> V): V = synchronized(cache) {
    cache[key]?.get() ?: create().also { cache[key] = WeakReference(it) }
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
