// Stand-in for the okhttp fork's com.heytap.nearx.okhttp3 Connection, Route, Address and Protocol:
// thin wrappers over the served okhttp3 connection, its route and address.
package com.heytap.nearx.okhttp3

import java.net.InetSocketAddress

interface Connection {
    fun route(): Route
    fun protocol(): Protocol?
}

/** A served connection as the fork's; [network] is the network of the call that acquired it. */
class ServedConnection(val delegate: okhttp3.Connection, network: Int) : Connection {
    private val route = Route(delegate.route(), Address(delegate.route().address, network))
    override fun route(): Route = route
    override fun protocol(): Protocol? = Protocol.of(delegate.protocol())
}

/** [dnsType] tells which DNS gave the address (null: the served client's own DNS). */
class Route(val delegate: okhttp3.Route, private val address: Address, var dnsType: Int? = null) {
    fun address(): Address = address
    fun socketAddress(): InetSocketAddress = delegate.socketAddress
}

class Address(val delegate: okhttp3.Address, val network: Int)

enum class Protocol {
    HTTP_1_0, HTTP_1_1, SPDY_3, HTTP_2, H2_PRIOR_KNOWLEDGE, QUIC;

    companion object {
        @JvmStatic
        fun of(protocol: okhttp3.Protocol?): Protocol? = protocol?.let { p -> values().firstOrNull { it.name == p.name } }
    }
}
