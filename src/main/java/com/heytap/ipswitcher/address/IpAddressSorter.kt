/*
 * Orders addresses as AddressComparator ranks them.
 */
package com.heytap.ipswitcher.address

import java.net.InetAddress

class IpAddressSorter : AddressSorter {
    override fun sortAddresses(inetAddresses: List<InetAddress>): List<InetAddress> {
        // Stable sort into a new list; the input list stays unchanged.
        return inetAddresses.sortedWith<InetAddress>(AddressComparator)
    }
}
