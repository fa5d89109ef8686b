package com.heytap.httpdns.allnet

/** The allnet DNS settings; off unless enabled. */
class AllnetDnsConfig @JvmOverloads constructor(
    private val enable: Boolean = false,
    private val appId: String = "",
    private val appKey: String = "",
    private val appSecret: String = "",
    private val businessId: String = ""
) {
    /**
     * Every default gives a disabled config with empty credentials.
     */
    fun enableAllnet(): Boolean = enable

    fun appId(): String = appId

    fun appKey(): String = appKey

    fun appSecret(): String = appSecret

    fun businessId(): String = businessId
}
