package com.heytap.httpdns

import android.util.Base64
import com.appcleaner.applock.msg_style.LauncherActivity
import com.brilavan.pay.manager.PayManager
import com.brilavan.pay.oppo.agents.OppoAgent
import com.heytap.common.api.DnsResultListener
import com.heytap.common.model.DnsType
import com.heytap.httpdns.Fixture.Companion.ip
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.allnet.AllnetDnsManager
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.server.HttpDnsServer
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HttpDnsManagerTest {
    private var fixture: Fixture? = null

    private fun start(hosts: Map<String, List<com.heytap.httpdns.server.HttpDnsServer.Address>>, unitSets: Boolean = true,
                      inner: List<String> = emptyList(), allnet: AllnetDnsConfig = AllnetDnsConfig()) =
        Fixture(hosts, unitSets, inner, allnet).also { fixture = it }

    @After
    fun close() {
        fixture?.close()
    }

    private fun Fixture.lookup(host: String, port: Int? = null) = manager.getDnsCache()!!.lookupIpList(DnsIndex(host, port))

    @Test
    fun whitelistComesFromTheAppAndTheServerAndGatesLookups() {
        // App-supplied names match case-insensitively. Flags stay 0 until the server list is
        // fetched.
        val f = start(mapOf("a.test" to listOf(ip("127.0.0.5"))), inner = listOf("Inner.test"))
        assertTrue(f.manager.isWhiteListed("inner.test"))
        assertFalse(f.manager.isWhiteListed("a.test"))
        assertEquals(0, f.manager.getLookupFlags("a.test"))

        assertTrue(f.manager.refreshDns(true, true))
        assertTrue(f.manager.isWhiteListed("a.test"))
        assertEquals(1, f.manager.getLookupFlags("a.test"))
        assertEquals(listOf("a.test"), f.dao.getWhiteDomainList().map { it.host })
        // A second refresh while the list is still fresh returns false.
        assertFalse("fresh list: no update", f.manager.refreshDns(false, true))

        // A listed host resolves through HTTP DNS on the requested port, while an unlisted one
        // such as localhost falls back to local lookup.
        val viaHttpDns = f.heyCenter.lookup("a.test", 443).ipList!!.single()
        assertEquals(listOf("127.0.0.5", 443, DnsType.TYPE_HTTP.value()), listOf(viaHttpDns.ip, viaHttpDns.port, viaHttpDns.dnsType))
        assertEquals(DnsType.TYPE_LOCAL.value(), f.heyCenter.lookup("localhost").ipList!!.first().dnsType)

        // Evicting a host removes it from the list. A reset drops the server entries but keeps the
        // app's.
        f.manager.evictHost("a.test")
        assertFalse(f.manager.isWhiteListed("a.test"))
        f.manager.refreshDns(true, true)
        f.manager.resetWhiteList()
        assertEquals(listOf(true, false), listOf(f.manager.isWhiteListed("inner.test"), f.manager.isWhiteListed("a.test")))
    }

    @Test
    fun resolvesWithUnitSetPortsAndTheWeightedPickFirst() {
        // Weight 0 sorts after weight 100, and the order stays the same across repeated lookups.
        val f = start(mapOf("h.test" to listOf(ip("127.0.0.1", 0), ip("127.0.0.2", 100)), "v6.test" to listOf(ip("::1"))))
        assertTrue(f.manager.cacheHost("h.test", false))
        assertEquals("set1", f.manager.getDnsSet("h.test"))
        repeat(3) {
            val (set, ips) = f.lookup("h.test", 443)
            assertEquals("set1", set)
            assertEquals("127.0.0.2", ips.first().ip)
            assertEquals(listOf("127.0.0.2", "127.0.0.1"), ips.map { it.ip })
            assertTrue(ips.all { it.port == 443 && it.inetAddressList!!.single() == it.inetAddress })
        }
        // With no port given, addresses carry port 80.
        assertTrue(f.lookup("h.test").second.all { it.port == 80 })
        assertEquals("0:0:0:0:0:0:0:1", f.lookup("v6.test", 8443).second.single().inetAddress!!.hostAddress)

        assertFalse(f.manager.cacheHost("unknown.test", false))
        assertEquals(Pair("", emptyList<Any>()), f.lookup("unknown.test"))
        assertNull(f.manager.getDnsSet("unknown.test"))

        // The new set is stored at once and requested in the background with refreshSet=false.
        // refreshHost then asks with refreshSet=true, and the server's set1 wins.
        assertFalse(f.manager.updateDnsSet("h.test", "set9", 600, "set", false))
        assertEquals("set9", f.manager.getDnsSet("h.test"))
        assertTrue(f.waitFor { f.server.requests.any { it.contains("set=set9&refreshSet=false") } })
        assertFalse(f.manager.refreshHost("h.test", false))
        f.idle()
        assertTrue(f.server.requests.last().contains("refreshSet=true"))
        assertEquals("set1", f.manager.getDnsSet("h.test"))
    }

    @Test
    fun anInterruptedRefreshLeavesTheHostRefreshable() {
        val f = start(mapOf("h.test" to listOf(ip("127.0.0.1"))))
        val cache = f.manager.getDnsCache()!!
        // A pre-set interrupt makes the refresh throw. The host must not stay marked as in flight,
        // so the next refresh still runs.
        Thread.currentThread().interrupt()
        assertThrows(InterruptedException::class.java) { cache.refreshDnsUnion("h.test", true, true, false) }
        assertTrue(cache.refreshDnsUnion("h.test", false, true, false))
    }

    @Test
    fun unitSetsOffTagTheDefaultSetAndExpiredAnswersAreStillGiven() {
        // With unit sets off the set is "". A ttl 0 answer is still returned after expiry, and a
        // second request refreshes it.
        val f = start(mapOf("h.test" to listOf(ip("127.0.0.1", ttl = 0))), unitSets = false)
        assertTrue(f.manager.cacheHost("h.test", false))
        assertEquals("", f.manager.getDnsSet("h.test"))
        Thread.sleep(5)
        assertEquals(listOf("127.0.0.1"), f.lookup("h.test", 443).second.map { it.ip })
        assertTrue("expired: refreshed in the background", f.waitFor { f.server.requests.size == 2 })
    }

    @Test
    fun failedAddressIsSkippedStoredAndRefreshedWhenNoneIsLeft() {
        val f = start(mapOf("h.test" to listOf(ip("127.0.0.1"), ip("::1"))))
        f.manager.refreshDns(true, true)
        f.manager.cacheHost("h.test", false)
        assertEquals(2, f.lookup("h.test", 443).second.size)

        // A failure drops that address for port 443 only and stores the fail count and message.
        f.manager.markIpResult("h.test", 443, "127.0.0.1", false, "refused")
        assertEquals(listOf("::1"), f.lookup("h.test", 443).second.map { it.ip })
        val stored = f.dao.queryIpInfoList("h.test", DnsType.TYPE_HTTP, "c1")!!.single { it.ip == "127.0.0.1" && it.port == 443 }
        assertEquals(listOf(1, "refused"), listOf(stored.failCount, stored.failMsg))

        val requests = f.server.requests.size
        // Once no address is left on the port, a refresh is requested. Port 443 stays empty while
        // port 80 keeps both addresses.
        f.manager.markIpResult("h.test", 443, "0:0:0:0:0:0:0:1", false, "refused")
        assertTrue(f.waitFor { f.server.requests.drop(requests).any { it.contains("set=set1&refreshSet=false") } })
        f.idle()
        assertTrue(f.lookup("h.test", 443).second.isEmpty())
        assertEquals("other ports unaffected", 2, f.lookup("h.test", 80).second.size)

        val info = f.manager.getDnsCache()!!.getAddressInfo("h.test")!!
        // A failure older than 30 minutes no longer excludes the address.
        info.ipList.filter { it.port == 443 && it.ip == "::1" }.forEach { it.failTime -= 31 * 60 * 1000L }
        assertEquals("30 min later", listOf("::1"), f.lookup("h.test", 443).second.map { it.ip })

        // A success makes the address the latest one and resets its stored fail count.
        f.manager.markIpResult("h.test", 443, "127.0.0.1", true, "")
        assertEquals("127.0.0.1", info.latelyIp!!.ip)
        assertEquals(0, f.dao.queryIpInfoList("h.test", DnsType.TYPE_HTTP, "c1")!!.single { it.ip == "127.0.0.1" && it.port == 443 }.failCount)
    }

    @Test
    fun buildsRequestHeadersAndHandlesGslbAndAllnetResults() {
        val f = start(mapOf("h.test" to listOf(ip("127.0.0.1"))), allnet = AllnetDnsConfig(true, "id", "k", "s", "biz"))
        // An IP literal gets no flags; a host name gets the allnet type when allnet is on.
        assertEquals(listOf(0, DnsType.TYPE_HTTP_ALLNET.value()), listOf("127.0.0.1", "h.test").map { f.manager.getLookupFlags(it) })
        f.manager.cacheHost("h.test", false)
        val headers = f.heyCenter.requestHeaders("https://h.test/x")
        assertEquals("set1", headers["TAP-SET"])
        val route = String(Base64.decode(headers["Route-Data"], Base64.NO_WRAP)).split('\u0001')
        val d = f.device
        assertEquals(listOf("1", d.deviceModel(), "app1", d.osVersion(), d.romVersion(), "CN", "1.0"), route)
        // A host without a set sends an empty TAP-SET; a string that is not a URL gives no
        // headers.
        assertEquals("", f.manager.buildRequestHeaders("https://other.test/")["TAP-SET"])
        assertTrue(f.manager.buildRequestHeaders("no host").isEmpty())

        // A response without TAP-GSLB keeps the set. force_local removes TAP-SET and sends the
        // version as TAP-GSLB-KEY.
        f.heyCenter.handleResponseHeaders("https://h.test/x") { null }
        assertEquals("set1", f.manager.buildRequestHeaders("https://h.test/x")["TAP-SET"])
        f.heyCenter.handleResponseHeaders("https://h.test/x") { if (it == "TAP-GSLB") "ver=2;cmd=force_local" else null }
        val forced = f.manager.buildRequestHeaders("https://h.test/x")
        assertFalse(forced.containsKey("TAP-SET"))
        assertEquals("2", forced["TAP-GSLB-KEY"])

        val reported = AllnetDnsManager.reported.size
        f.manager.onAllnetResult("https://h.test/x", "127.0.0.1", 1, true, true, "")
        f.manager.onAllnetResult("https://h.test/x", "127.0.0.1", 2, true, false, "timeout")
        // These two results add a single report.
        assertEquals(reported + 1, AllnetDnsManager.reported.size)
    }

    @Test
    fun listenersHearTheResolvedAddresses() {
        val f = start(mapOf("h.test" to listOf(ip("127.0.0.1"), ip("::1"))))
        val heard = CopyOnWriteArrayList<String>()
        val listener = object : DnsResultListener {
            override fun onResolved(host: String, ips: List<String>) { heard.add("$host $ips") }
            override fun onHostsChanged(hosts: List<String>) {}
        }
        // The hub is global, and refreshHost(..., true) notifies on another thread, hence the
        // wait.
        DnsListenerHub.addListener(listener)
        f.manager.refreshHost("h.test", true)
        assertTrue(f.waitFor { heard.isNotEmpty() })
        assertEquals("h.test [127.0.0.1, ::1]", heard.single())
    }

    @Test
    fun theLaunchersClientResolvesThroughHttpDnsSendsItsHeadersAndMarksARefusedAddress() {
        val seen = CopyOnWriteArrayList<Headers>()
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                seen.add(it.requestHeaders)
                it.responseHeaders.add("TAP-GSLB", "ver=2;cmd=force_local")
                it.sendResponseHeaders(200, -1)
                it.close()
            }
            start()
        }
        // 127.0.0.2 goes first (the weighted pick) and is refused: the web server listens on 127.0.0.1 only
        val dns = HttpDnsServer(mapOf("web.test" to HttpDnsServer.Host("set1", listOf(ip("127.0.0.2"), ip("127.0.0.1", 0))))).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The launcher reads the DNS server from manifest meta-data, so it must be set before
            // the activity is built.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("httpdns_server", dns.baseUrl())
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            (PayManager.getInstance().payAgent as OppoAgent).mTrackExecutor.shutdownNow() // the pay agent's 1 s track task would outlive the test
            launcher.httpDnsManager.refreshDns(true, true)
            val get = Request.Builder().url("http://web.test:${web.address.port}/").build()
            launcher.okHttpClient.newCall(get).execute().close()

            assertEquals("set1", seen[0].getFirst("TAP-SET"))
            assertEquals("manifest version", "1.0", String(Base64.decode(seen[0].getFirst("Route-Data"), Base64.NO_WRAP)).split('\u0001').last())
            val carrier = launcher.httpDnsManager.getEnv().deviceInfo().carrier()
            assertEquals(1, launcher.httpDnsDao.queryIpInfoList("web.test", DnsType.TYPE_HTTP, carrier)!!.single { it.ip == "127.0.0.2" && it.port == 80 }.failCount)
            assertEquals(listOf("127.0.0.1"), launcher.heyCenter.lookup("web.test").ipList!!.map { it.ip })

            // The first response's force_local makes the second request go without TAP-SET.
            launcher.okHttpClient.newCall(get).execute().close()
            assertNull("TAP-GSLB force_local heard", seen[1].getFirst("TAP-SET"))
        } finally {
            web.stop(0)
            dns.stop()
        }
    }
}
