package com.heytap.httpdns.dnsList

/** A lookup key: the host and the port to connect to (none: the default). */
class DnsIndex @JvmOverloads constructor(private val host: String, private val port: Int? = null) {
    fun host(): String = host

    fun port(): Int? = port

    /**
     * With no port given this prints "null", e.g. DnsIndex(a.com:null).
     */
    override fun toString(): String = "DnsIndex($host:$port)"
}
