package com.heytap.common.util

object TimeUtil {
    /**
     * Wall-clock milliseconds since the epoch, so the value jumps when the device clock is
     * changed.
     */
    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()
}
