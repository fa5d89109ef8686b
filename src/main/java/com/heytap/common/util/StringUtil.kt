package com.heytap.common.util

object StringUtil {
    /**
     * Both helpers give "" for null and the string itself otherwise.
     */
    @JvmStatic
    fun orEmpty(s: String?): String = s ?: ""

    @JvmStatic
    fun nullToEmpty(s: String?): String = s ?: ""
}
