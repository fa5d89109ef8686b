package com.heytap.ipswitcher.address

import java.net.Inet6Address
import java.net.InetAddress

/** IPv6 addresses before IPv4 ones, then by their bytes (unsigned), so the order is total. */
object AddressComparator : Comparator<InetAddress> {
    override fun compare(a: InetAddress, b: InetAddress): Int {
        // Arguments are swapped in the Boolean comparison (false < true), which puts IPv6 first.
        val v6 = (b is Inet6Address).compareTo(a is Inet6Address)
        if (v6 != 0) return v6
        val x = a.address
        val y = b.address
        for (i in 0 until minOf(x.size, y.size)) {
            // Masked with 0xff because Java bytes are signed; without it 200 would sort below 10.
            val c = (x[i].toInt() and 0xff).compareTo(y[i].toInt() and 0xff)
            if (c != 0) return c
        }
        return x.size.compareTo(y.size)
    }
}
