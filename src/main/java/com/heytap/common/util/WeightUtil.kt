package com.heytap.common.util

import okhttp3.httpdns.IpInfo
import java.util.concurrent.ThreadLocalRandom

object WeightUtil {
    /** Reorders [list] at random by weight max(0, weight + extra(ip)); weightless ones last. */
    @JvmStatic
    fun randomSort(list: MutableList<IpInfo>, extra: (String) -> Int): MutableList<IpInfo> {
        // The extra is added before clamping, so weight 5 with extra -8 becomes 0 and goes last.
        val rest = list.map { it to maxOf(0, it.weight + extra(it.ip)) }.toMutableList()
        val sorted = mutableListOf<IpInfo>()
        while (rest.isNotEmpty()) {
            val total = rest.sumOf { it.second.toLong() }
            // Only zero-weight entries remain here; they are appended below in their original
            // order.
            if (total <= 0) break
            var r = ThreadLocalRandom.current().nextLong(total)
            val index = rest.indexOfFirst { r -= it.second; r < 0 }
            sorted.add(rest.removeAt(index).first)
        }
        rest.forEach { sorted.add(it.first) }
        // Sorted in place: the caller's own list is refilled and returned.
        list.clear()
        list.addAll(sorted)
        return list
    }
}
