// Stand-in for the HTTP DNS server: a JDK HttpServer on 127.0.0.1 that answers the DNS-union and
// whitelist paths from the host table it is given.
package com.heytap.httpdns.server

import com.heytap.httpdns.serverHost.config.ServerHostDefaults
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Answers the DNS-union and whitelist paths from [hosts], recording each request in [requests]. */
class HttpDnsServer @JvmOverloads constructor(hosts: Map<String, Host>, port: Int = 0) {

    class Address @JvmOverloads constructor(val ip: String, val ttl: Long = 600, val weight: Int = 100)

    class Host(val unitSet: String, val addresses: List<Address>)

    private val table = ConcurrentHashMap(hosts)
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    val requests: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext(ServerHostDefaults.dnsUnionPath()) { exchange -> answer(exchange, dnsUnion(query(exchange))) }
        server.createContext(ServerHostDefaults.whiteListPath()) { exchange ->
            query(exchange)
            answer(exchange, table.keys.sorted().joinToString("\n"))
        }
    }

    fun start(): HttpDnsServer = apply { server.start() }

    fun stop() = server.stop(0)

    fun port(): Int = server.address.port

    fun baseUrl(): String = "http://127.0.0.1:${port()}"

    private fun dnsUnion(params: Map<String, String>): String {
        val host = table[params["dn"].orEmpty()] ?: return ""
        val clientSet = params["set"].orEmpty()
        val set = if (params["refreshSet"] != "true" && clientSet.isNotEmpty()) clientSet else host.unitSet
        return (listOf(set) + host.addresses.map { "${it.ip},${it.ttl},${it.weight},0,0" }).joinToString("\n")
    }

    private fun query(exchange: HttpExchange): Map<String, String> {
        val raw = exchange.requestURI.rawQuery.orEmpty()
        requests.add(exchange.requestURI.path + if (raw.isEmpty()) "" else "?" + URLDecoder.decode(raw, "UTF-8"))
        return raw.split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun answer(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
