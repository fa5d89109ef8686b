package com.heytap.common.util

object TimeUtil {
    /** Wall-clock time in epoch milliseconds. */
    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()
}
