package com.heytap.httpdns.env

/** Where the HTTP DNS server is ([serverBaseUrl], e.g. http://host:port) and the region asked for. */
class DnsEnvironment(private val region: String, private val serverBaseUrl: String) {
    fun region(): String = region

    /**
     * ServerHostManager trims trailing slashes from this value, and when it is empty there are no
     * servers to ask.
     */
    fun serverBaseUrl(): String = serverBaseUrl
}
