package com.heytap.common.util

import okhttp3.httpdns.IpInfo
import java.util.concurrent.ThreadLocalRandom

object WeightRandom {
    /** One entry at random, in proportion to its weight; null when none weighs more than 0. */
    @JvmStatic
    fun pick(list: List<IpInfo>): IpInfo? {
        // Negative weights count as 0, so they can never be picked and never shift the others'
        // chances.
        val total = list.sumOf { maxOf(0, it.weight).toLong() }
        if (total <= 0) return null
        // Example: weights 3, 0, 1 give total 4; r of 0, 1 or 2 picks the first entry and r of 3
        // picks the third.
        var r = ThreadLocalRandom.current().nextLong(total)
        for (info in list) {
            r -= maxOf(0, info.weight)
            if (r < 0) return info
        }
        return null
    }
}
