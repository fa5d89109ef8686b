package com.heytap.common.bean

import java.util.concurrent.ConcurrentHashMap

/** The host (and port) being looked up. */
class DnsTarget(val host: String, val port: Int? = null) {
    /**
     * e.g. host "a.b" with port 443 prints "a.b:443"; with no port it prints just the host.
     */
    override fun toString(): String = if (port == null) host else "$host:$port"
}

/** A lookup passing the interceptors; [attributes] carry what one learns for the next. */
class DnsRequest(val target: DnsTarget) {
    constructor(host: String, port: Int? = null) : this(DnsTarget(host, port))

    /**
     * ConcurrentHashMap lets interceptors on different threads share it, but it rejects null keys
     * and values.
     */
    val attributes: MutableMap<String, Any> = ConcurrentHashMap()

    override fun toString(): String = "DnsRequest($target, $attributes)"
}
