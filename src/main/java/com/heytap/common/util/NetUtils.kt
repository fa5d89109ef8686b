package com.heytap.common.util

import java.net.UnknownHostException

fun currentTimeMillis(): Long = System.currentTimeMillis()

fun toNonNullString(s: String?): String = s ?: ""

fun String?.ensure(): String = this ?: ""

fun Int?.ensure(): Int = this ?: 0

/**
 * Shuffles in place and returns the same list, not a copy.
 */
fun <T> shuffleList(list: MutableList<T>): MutableList<T> {
    list.shuffle()
    return list
}

fun isIpv4(s: String): Boolean = parseIpv4(s) != null

fun isIpv6(s: String): Boolean = parseIpv6(s) != null

fun isIpAddress(s: String): Boolean = isIpv4(s) || isIpv6(s)

/** The 4 or 16 bytes of an IP literal; no name lookup is ever made. */
@Throws(UnknownHostException::class)
fun ipToBytes(ip: String): ByteArray =
    parseIpv4(ip) ?: parseIpv6(ip) ?: throw UnknownHostException("not an IP literal: $ip")

private fun parseIpv4(s: String): ByteArray? {
    val parts = s.split('.')
    if (parts.size != 4) return null
    val bytes = ByteArray(4)
    parts.forEachIndexed { i, part ->
        if (part.isEmpty() || part.length > 3 || !part.all { it in '0'..'9' }) return null
        val v = part.toInt()
        if (v > 255) return null
        // toByte keeps the low 8 bits, so 200 is stored as -56 and reads back as 200 unsigned.
        bytes[i] = v.toByte()
    }
    return bytes
}

private fun parseIpv6(input: String): ByteArray? {
    // URL brackets and a %zone suffix are dropped, e.g. [fe80::1%wlan0] parses as fe80::1.
    var s = input.removePrefix("[").removeSuffix("]").substringBefore('%')
    if (!s.contains(':')) return null
    // An IPv4 tail (e.g. ::ffff:1.2.3.4) becomes two 16-bit groups.
    var tail = ByteArray(0)
    val lastColon = s.lastIndexOf(':')
    if (s.indexOf('.', lastColon) >= 0) {
        tail = parseIpv4(s.substring(lastColon + 1)) ?: return null
        // Two zero groups keep the group count right; the IPv4 bytes are copied over them below.
        s = s.substring(0, lastColon + 1) + "0:0"
    }
    val halves = s.split("::")
    // More than one :: is invalid.
    if (halves.size > 2) return null
    fun groups(part: String): List<Int>? {
        if (part.isEmpty()) return emptyList()
        return part.split(':').map { g ->
            if (g.isEmpty() || g.length > 4) return null
            g.toIntOrNull(16) ?: return null
        }
    }
    val head = groups(halves[0]) ?: return null
    val back = if (halves.size == 2) groups(halves[1]) ?: return null else emptyList()
    val count = head.size + back.size
    val all = if (halves.size == 2) {
        // :: must fill at least one zero group, so at most 7 groups may be given; e.g. 1::2
        // becomes 1, six zeros, 2.
        if (count > 7) return null
        head + List(8 - count) { 0 } + back
    } else {
        if (count != 8) return null
        head
    }
    val bytes = ByteArray(16)
    all.forEachIndexed { i, g ->
        bytes[i * 2] = (g shr 8).toByte()
        bytes[i * 2 + 1] = g.toByte()
    }
    if (tail.isNotEmpty()) {
        // The last two groups must be the zero pair added for the IPv4 tail.
        if (all[6] != 0 || all[7] != 0) return null
        System.arraycopy(tail, 0, bytes, 12, 4)
    }
    return bytes
}
