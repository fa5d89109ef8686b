package com.heytap.common.util

import okhttp3.httpdns.IpInfo
import java.util.concurrent.ThreadLocalRandom

object WeightRandom {
    /**
     * Picks one entry at random, each with a chance proportional to its weight. Null when the list
     * is empty or no entry has a positive weight.
     */
    @JvmStatic
    fun pick(list: List<IpInfo>): IpInfo? {
        val total = list.sumOf { maxOf(0, it.weight).toLong() }
        if (total <= 0) return null
        var r = ThreadLocalRandom.current().nextLong(total)
        for (info in list) {
            r -= maxOf(0, info.weight)
            if (r < 0) return info
        }
        return null
    }
}
