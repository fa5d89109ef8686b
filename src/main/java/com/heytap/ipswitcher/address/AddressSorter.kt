package com.heytap.ipswitcher.address

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/** Orders (and may filter) the addresses of one resolved host for a strategy. */
interface AddressSorter {
    fun sortAddresses(inetAddresses: List<InetAddress>): List<InetAddress>

    companion object ResolverProvider {
        const val STRATEGY_IPV4 = "ipv4"
        const val STRATEGY_IPV6 = "ipv6"

        /** "ipv4" keeps IPv4 addresses only, "ipv6" IPv6 only; any other strategy orders them all. */
        fun create(strategy: String): AddressSorter = when (strategy) {
            // Addresses are filtered before sorting, so a host with only IPv6 addresses yields an
            // empty list under "ipv4".
            STRATEGY_IPV4 -> OnlySorter(Inet4Address::class.java)
            STRATEGY_IPV6 -> OnlySorter(Inet6Address::class.java)
            else -> IpAddressSorter()
        }
    }

    private class OnlySorter(private val kind: Class<out InetAddress>) : AddressSorter {
        /**
         * A new IpAddressSorter is made on every call.
         */
        override fun sortAddresses(inetAddresses: List<InetAddress>): List<InetAddress> =
            IpAddressSorter().sortAddresses(inetAddresses.filter { kind.isInstance(it) })
    }
}
