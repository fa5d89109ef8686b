package com.heytap.httpdns.serverHost.config

/** The HTTP DNS server's paths. */
object ServerHostDefaults {
    /** Unit set and addresses of one host. */
    fun dnsUnionPath(): String = "/v1/dnsunion"

    /** The hosts HTTP DNS serves, one per line. */
    fun whiteListPath(): String = "/v1/whitelist"
}
