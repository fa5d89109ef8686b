package com.heytap.common.bean

import okhttp3.httpdns.IpInfo

/** A lookup's answer: the addresses, and the weight and sorter an interceptor attached. */
class DnsResponse private constructor(
    val ipList: MutableList<IpInfo>?,
    val weight: Int,
    val sorter: Any?
) {
    /**
     * Copies the list, so later changes to the caller's list do not reach this response.
     */
    constructor(ipList: List<IpInfo>?) : this(ipList?.toMutableList(), 0, null)

    fun newBuilder(): Builder = Builder(this)

    override fun toString(): String = "DnsResponse(weight=$weight, sorter=$sorter, ipList=$ipList)"

    class Builder internal constructor(response: DnsResponse) {
        /**
         * Starts as the original's list; build copies it, so the original stays unchanged.
         */
        private var ipList: List<IpInfo>? = response.ipList
        private var weight: Int = response.weight
        private var sorter: Any? = response.sorter

        fun weight(weight: Int): Builder = apply { this.weight = weight }

        fun sorter(sorter: Any): Builder = apply { this.sorter = sorter }

        fun ipList(ipList: List<IpInfo>): Builder = apply { this.ipList = ipList }

        /**
         * Each build copies again, so responses from one builder never share a list.
         */
        fun build(): DnsResponse = DnsResponse(ipList?.toMutableList(), weight, sorter)
    }
}
