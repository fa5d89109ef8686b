package com.heytap.common.api

/** Tells whether a host name is an IP literal. */
interface IpVerifier {
    fun verifyAsIpAddress(host: String): Boolean
}
