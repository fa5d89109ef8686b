package com.heytap.nearx.taphttp.statitics.bean

/** The dns/connect/tls times of a retried attempt, in ms. */
class ExtraTime {
    var dns: Long = 0L
    var connect: Long = 0L
    var tls: Long = 0L

    /**
     * Zeroes all three so the object can be reused for the next attempt.
     */
    fun reset() {
        dns = 0L
        connect = 0L
        tls = 0L
    }

    /**
     * Gives e.g. "dns=5,connect=20,tls=0".
     */
    override fun toString(): String = "dns=$dns,connect=$connect,tls=$tls"
}
