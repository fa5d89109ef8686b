import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import com.appcleaner.applock.msg_style.LauncherActivity
import com.heytap.common.api.DnsResultListener
import com.heytap.common.model.DnsType
import com.heytap.httpdns.DnsListenerHub
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.server.HttpDnsServer
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the stand-in HTTP DNS server where the launcher's `httpdns_server` setting points, starts
 * the launcher, then plays the app: whitelist, lookups, a failed address, request headers, the
 * DNS listener, the database directly, and a call with the launcher's OkHttp client.
 */
@RunWith(RobolectricTestRunner::class)
class HttpDnsExample {
    /**
     * Every host is under .test, a reserved name that public DNS does not resolve, so answers can
     * come only from the server below.
     */
    private val api = "api.example.test"
    private val img = "img.example.test"
    private val unknown = "nowhere.example.test"
    private val site = "www.example.test"
    private var server: HttpDnsServer? = null

    @After
    fun stop() {
        // Runs after every test, including failed ones, so the server's port is freed.
        server?.stop()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val setting = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("httpdns_server")!!
        val server = HttpDnsServer(
            mapOf(
                api to HttpDnsServer.Host("set1", listOf(HttpDnsServer.Address("127.0.0.1", 600, 100), HttpDnsServer.Address("::1", 600, 30))),
                img to HttpDnsServer.Host("set2", listOf(HttpDnsServer.Address("127.0.0.1", 300, 50))),
                // 127.0.0.2 is the weighted pick; the web server below listens on 127.0.0.1 only
                site to HttpDnsServer.Host("set3", listOf(HttpDnsServer.Address("127.0.0.2", 600, 100), HttpDnsServer.Address("127.0.0.1", 600, 0)))
            ),
            Uri.parse(setting).port
        ).start()
        this.server = server
        println("server: ${server.baseUrl()} (setting $setting)")

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val manager = launcher.httpDnsManager
        val dao = launcher.httpDnsDao
        val carrier = manager.getEnv().deviceInfo().carrier()

        val resolved = CopyOnWriteArrayList<String>()
        val listener = object : DnsResultListener {
            override fun onResolved(host: String, ips: List<String>) { resolved.add("$host -> $ips") }
            override fun onHostsChanged(hosts: List<String>) {}
        }
        DnsListenerHub.addListener(listener)

        println("== job 2: whitelist")
        // The whitelist is refreshed first, because the lookups below depend on it.
        println("refreshDns(true, true) = ${manager.refreshDns(true, true)}")
        listOf(api, img, unknown).forEach { println("isWhiteListed($it) = ${manager.isWhiteListed(it)}, getLookupFlags = ${manager.getLookupFlags(it)}") }

        println("== job 3: resolution")
        println("cacheHost($api) = ${manager.cacheHost(api, false)}, getDnsSet = ${manager.getDnsSet(api)}")
        val logic = manager.getDnsCache()!!
        println("lookupIpList($api:443) = ${show(logic.lookupIpList(DnsIndex(api, 443)))}")
        println("lookupIpList($img) = ${show(logic.lookupIpList(DnsIndex(img)))}")
        println("lookupIpList($unknown) = ${show(logic.lookupIpList(DnsIndex(unknown)))}")
        println("cacheHost($unknown) = ${manager.cacheHost(unknown, false)}, getDnsSet = ${manager.getDnsSet(unknown)}")
        println("heyCenter.lookup($img, 8080) = ${launcher.heyCenter.lookup(img, 8080).ipList!!.map { "${it.ip}:${it.port}" }}")
        // The count is taken before the update, so waitFor waits for a new onResolved and not an
        // old one.
        val seen = resolved.size
        println("updateDnsSet($img, set9, 600) = ${manager.updateDnsSet(img, "set9", 600, "set", false)}, getDnsSet = ${manager.getDnsSet(img)}")
        waitFor { resolved.size > seen }
        Thread.sleep(200)
        println("refreshHost($img, async) = ${manager.refreshHost(img, true)}")
        // waitFor gives up after 5 s with no error, so the next line prints whatever set is stored
        // by then.
        waitFor { manager.getDnsSet(img) == "set2" }
        println("after the refresh (refreshSet=true): getDnsSet($img) = ${manager.getDnsSet(img)}, stored = ${dao.queryDomainUnits(img).map { it.dnUnitSet }}")
        println("server requests:")
        server.requests.forEach { println("  $it") }

        println("== job 4: markIpResult")
        manager.markIpResult(api, 443, "127.0.0.1", false, "refused")
        println("after 127.0.0.1:443 failed, lookupIpList($api:443) = ${show(logic.lookupIpList(DnsIndex(api, 443)))}")
        println("stored: " + dao.queryIpInfoList(api, DnsType.TYPE_HTTP, carrier)!!
            .filter { it.port == 443 }.map { "${it.ip}:${it.port} failCount=${it.failCount} failMsg=${it.failMsg}" })
        // Recording the count first lets drop(before) show only the requests after the second
        // failure.
        val before = server.requests.size
        // This is the long form of ::1, the second address of api.
        manager.markIpResult(api, 443, "0:0:0:0:0:0:0:1", false, "refused")
        waitFor { server.requests.size > before }
        println("after ::1 failed too, a refresh was posted: ${server.requests.drop(before)}")
        println("lookupIpList($api:443) = ${show(logic.lookupIpList(DnsIndex(api, 443)))}")

        println("== job 5: headers")
        printHeaders(manager.buildRequestHeaders("https://$api/x"))
        // The header source answers only TAP-GSLB and returns null for every other name.
        manager.handleGslbHeader("https://$api/x") { name -> if (name == "TAP-GSLB") "ver=1;cmd=force_local" else null }
        println("after TAP-GSLB force_local:")
        printHeaders(manager.buildRequestHeaders("https://$api/x"))
        println("onAllnetResult (allnet off) reported nothing: ${com.heytap.httpdns.allnet.AllnetDnsManager.reported}")

        println("== job 6: listener")
        resolved.forEach { println("onResolved $it") }

        println("== job 1: database")
        dao.updateServerHostList("127.0.0.1", carrier, listOf(ServerHostInfo("127.0.0.1", "http", "127.0.0.2", 18290, 10)))
        println("queryServerListByHost = ${dao.queryServerListByHost("127.0.0.1")}")
        dao.addWhiteList(listOf(DomainWhiteEntity("extra.example.test")))
        println("getWhiteDomainList = ${dao.getWhiteDomainList().map { it.host }}")
        dao.updateDomainUnit(DomainUnitEntity("setX", 0L, "d.example.test", "aug1", "adg"))
        println("queryDomainUnits = ${dao.queryDomainUnits("d.example.test")}")
        dao.clearDomainUnits("d.example.test", "aug1")
        println("after clearDomainUnits: ${dao.queryDomainUnits("d.example.test")}")
        println("queryIpInfoMap(TYPE_HTTP) keys = ${dao.queryIpInfoMap(DnsType.TYPE_HTTP).mapValues { it.value.size }}")
        println("queryAddressInfo($img) = ${dao.queryAddressInfo(img, DnsType.TYPE_HTTP, carrier)}")

        println("== the launcher's OkHttp client: $site is named only in the DNS server's table")
        // Port 0 picks a free port, which is read back when the URL is built.
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                println("web server on 127.0.0.1 got ${it.requestURI} with:")
                printHeaders(listOf("TAP-SET", "Route-Data").associateWith { name -> it.requestHeaders.getFirst(name) })
                // The length 2 matches the two bytes of "ok".
                it.sendResponseHeaders(200, 2)
                it.responseBody.use { b -> b.write("ok".toByteArray()) }
            }
            start()
        }
        val url = "http://$site:${web.address.port}/"
        // use closes the response, and its body, after the body is read.
        println("GET $url -> ${launcher.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { "${it.code} ${it.body!!.string()}" }}")
        println("stored: " + dao.queryIpInfoList(site, DnsType.TYPE_HTTP, carrier)!!.map { "${it.ip}:${it.port} failCount=${it.failCount} failMsg=${it.failMsg}" })
        println("next lookup: heyCenter.lookup($site) = ${launcher.heyCenter.lookup(site).ipList!!.map { it.ip }}")
        web.stop(0)

        println("== job 2: evict and reset")
        manager.evictHost(img)
        println("evictHost($img): isWhiteListed = ${manager.isWhiteListed(img)}")
        manager.resetWhiteList()
        println("resetWhiteList: isWhiteListed($api) = ${manager.isWhiteListed(api)}")
    }

    /**
     * inetAddressList may be null, and it then prints as "null".
     */
    private fun show(result: Pair<String, List<okhttp3.httpdns.IpInfo>>): String =
        "(\"${result.first}\", ${result.second.map { "${it.ip}:${it.port} w${it.weight} ${it.inetAddressList?.map { a -> a.hostAddress }}" }})"

    private fun printHeaders(headers: Map<String, String>) {
        headers.forEach { (k, v) ->
            val shown = if (k == "Route-Data") "$v = ${String(Base64.decode(v, Base64.NO_WRAP)).replace('\u0001', '|')}" else v
            println("  $k: $shown")
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        // The wait is capped at 5 s and returns quietly on timeout. The caller's next print shows
        // the state either way.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }
}
