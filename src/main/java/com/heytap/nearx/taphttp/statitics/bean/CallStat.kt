package com.heytap.nearx.taphttp.statitics.bean

/** The statistics of one HTTP call, filled by the event listener and HttpStatHelper. */
class CallStat(val host: String = "", val path: String = "", val networkType: Int = 0) {
    /**
     * The three parts are made with the stat and never replaced, so holders of a part keep seeing
     * live data.
     */
    val httpStat = HttpStat()
    val commonStat = CommonStat()
    val quicStat = QuicStat()
    var bodyException: Boolean = false

    /**
     * Lists let each attempt append its own time, and report sends each list whole.
     */
    class HttpStat {
        val dnsTimes: MutableList<Long> = mutableListOf()
        val connectTimes: MutableList<Long> = mutableListOf()
        val tlsTimes: MutableList<Long> = mutableListOf()
        val requestTimes: MutableList<Long> = mutableListOf()
        val responseHeaderTimes: MutableList<Long> = mutableListOf()
        var bodyTime: Long = 0L
        val extraTimes: MutableList<String> = mutableListOf()
        var bodySuccess: Boolean = false

        override fun toString(): String =
            "dns=$dnsTimes connect=$connectTimes tls=$tlsTimes request=$requestTimes " +
                "responseHeader=$responseHeaderTimes body=$bodyTime extra=$extraTimes"
    }

    class CommonStat {
        /** Setting a non-empty protocol also appends it to [protocols]. */
        var protocol: String = ""
            set(value) {
                // Setting the same protocol twice appends it twice. Setting "" clears the field
                // but leaves protocols as they were.
                field = value
                if (value.isNotEmpty()) protocols.add(value)
            }
        val protocols: MutableList<String> = mutableListOf()
        /**
         * Defaults are "" and 0 rather than null, so report can always stringify them.
         */
        var targetIp: String = ""
        val ipList: MutableList<String> = mutableListOf()
        var dnsType: String = ""
        var statusCode: Int = 0
        var isSuccess: Boolean = false
        var startTime: Long = 0L
        var endTime: Long = 0L
        val errors: MutableList<String> = mutableListOf()

        override fun toString(): String =
            "protocol=$protocol protocols=$protocols targetIp=$targetIp ips=$ipList dnsType=$dnsType " +
                "code=$statusCode success=$isSuccess errors=$errors"
    }

    class QuicStat {
        var quicStartTime: Long = 0L
        var quicDnsTime: Long = 0L
        var quicConnectTime: Long = 0L
        var quicHeaderTime: Long = 0L
        var quicBodyTime: Long = 0L
        var quicRtt: Long = 0L
        var quicDomain: String = ""
        val quicErrorMessage: MutableList<String> = mutableListOf()
        var quicSuccess: Boolean = false
    }

    /**
     * quicStat is left out of this text.
     */
    override fun toString(): String = "CallStat($host$path, $commonStat, $httpStat, bodyException=$bodyException)"
}
