package com.heytap.common.api

/** Told about DNS answers: the addresses a host resolved to, and hosts whose answers changed. */
interface DnsResultListener {
    /**
     * ips are address strings for host.
     */
    fun onResolved(host: String, ips: List<String>)

    fun onHostsChanged(hosts: List<String>)
}
