package com.heytap.httpdns.env

/** The HTTP DNS settings of the app. */
class DnsConfig @JvmOverloads constructor(
    private val enableHttpDns: Boolean,
    private val enableUnitSet: Boolean,
    private val innerWhiteList: List<String>,
    private val appId: String,
    private val appVersion: String,
    private val region: String,
    private val aug: String = ""
) {
    fun enableHttpDns(): Boolean = enableHttpDns

    /**
     * Reads the same flag as enableUnitSet.
     */
    fun isEnableDnUnitSet(): Boolean = enableUnitSet

    fun enableUnitSet(): Boolean = enableUnitSet

    fun innerWhiteList(): List<String> = innerWhiteList

    fun appId(): String = appId

    fun appVersion(): String = appVersion

    fun region(): String = region

    /**
     * Defaults to empty; DomainUnitManager matches stored unit rows against this value.
     */
    fun aug(): String = aug
}
