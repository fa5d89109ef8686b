package com.heytap.common.model

/** Where an address came from. */
enum class DnsType(private val type: Int) {
    /**
     * fromValue maps these ints back to types, and any other int, e.g. 9, gives TYPE_LOCAL.
     */
    TYPE_LOCAL(0),
    TYPE_HTTP(1),
    TYPE_HTTP_ALLNET(2),
    TYPE_DIRECT_IP(3);

    fun value(): Int = type

    companion object {
        /** The type with [value], or [TYPE_LOCAL] for an unknown value. */
        @JvmStatic
        fun fromValue(value: Int): DnsType = values().firstOrNull { it.type == value } ?: TYPE_LOCAL
    }
}
