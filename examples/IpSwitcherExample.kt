import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.appcleaner.applock.msg_style.LauncherActivity
import com.heytap.common.bean.DnsResponse
import com.heytap.common.model.DnsType
import com.heytap.httpdns.server.HttpDnsServer
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.tap.CallAttributes
import com.heytap.nearx.tap.RequestTracker
import com.sun.net.httpserver.HttpServer
import configserver.ConfigServer
import okhttp3.Request
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files

/**
 * Starts the stand-in HTTP DNS and config servers where the launcher's settings point (the config
 * server holding a strategy config), starts the launcher, then plays the app: lookups reordered by
 * the IP switcher, and two calls with the launcher's OkHttp client, one answered and one refused.
 */
@RunWith(RobolectricTestRunner::class)
class IpSwitcherExample {
    private val api = "api.example.test"
    private val img = "img.example.test"
    private val site = "www.example.test"
    private val closers = mutableListOf<() -> Unit>()

    @After
    fun stop() = closers.forEach { it() }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val both = listOf(HttpDnsServer.Address("127.0.0.1", 600, 100), HttpDnsServer.Address("::1", 600, 30))
        // site: named only in this table; 127.0.0.2 is the weighted pick, the web server listens on 127.0.0.1 only
        val site127 = listOf(HttpDnsServer.Address("127.0.0.2", 600, 100), HttpDnsServer.Address("127.0.0.1", 600, 0))
        val dns = HttpDnsServer(mapOf(api to HttpDnsServer.Host("set1", both), img to HttpDnsServer.Host("set1", both), site to HttpDnsServer.Host("set1", site127)),
            Uri.parse(meta.getString("httpdns_server")).port).start()
        closers += { dns.stop() }
        val folder = Files.createTempDirectory("configs").toFile()
        // The rows are (host, strategy, ip, weight). The third row names no host, only an IP and
        // its weight.
        writeStrategies(File(folder, "ip_switch_strategy@1.db"), listOf(api, "default", "", ""), listOf(img, "ipv6", "", ""), listOf("", "", "::1", "20"))
        val configs = ConfigServer(folder, Uri.parse(meta.getString("cloudconfig_url")).port)
        closers += { configs.close() }
        println("servers: http dns ${dns.baseUrl()}, config 127.0.0.1:${configs.port} serving ${configs.configs().keys}")

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val switcher = launcher.ipSwitcher
        val center = launcher.heyCenter
        launcher.httpDnsManager.refreshDns(true, true)

        println("== job 1: init")
        // This waits, at most 10 s, until img's strategy is no longer "default", which shows that
        // the strategy config has arrived.
        waitFor { switcher.getStrategy(img) != "default" }
        listOf(api, img, "other.example.test").forEach { println("getStrategy($it) = \"${switcher.getStrategy(it)}\"") }
        listOf("127.0.0.1", "::1", "").forEach { println("getIpWeight(\"$it\") = ${switcher.getIpWeight(it)}") }

        println("== job 2: lookups through HeyCenter (HTTP DNS answer, then StrategyInterceptor)")
        // "localhost" is not in the DNS table, so its lookup goes a different way.
        listOf(api, img, "localhost").forEach { println("lookup($it, 443) = ${show(center.lookup(it, 443))}") }

        println("== job 4: calls with the launcher's OkHttp client")
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/ok") {
                println("  web server saw TAP-SET=${it.requestHeaders.getFirst("TAP-SET")}, Route-Data=${it.requestHeaders.getFirst("Route-Data")}")
                it.sendResponseHeaders(200, 2)
                it.responseBody.use { b -> b.write("ok".toByteArray()) }
            }
            start()
        }
        closers += { web.stop(0) }
        // The socket is bound to a free port and closed at once, so nothing listens on that port
        // and the second call is refused.
        val closed = ServerSocket(0).use { it.localPort }
        // Cleared so the Statistics lines printed below come only from these two calls.
        ShadowLog.clear()
        for (url in listOf("http://$site:${web.address.port}/ok", "http://127.0.0.1:$closed/refused")) {
            val call = launcher.okHttpClient.newCall(Request.Builder().url(url).build())
            // The refused call throws IOException. Catching it lets the loop still print that
            // call's stats.
            val result = try {
                call.execute().use { "${it.code} ${it.body!!.string()}" }
            } catch (e: IOException) {
                e.toString()
            }
            val fork = Call.of(call)
            println("GET $url -> $result")
            println("  CallStat ${CallAttributes.getCallStat(fork)}")
            println("  RequestTracker: targetIp=${RequestTracker.instance.targetIp(fork.request())} code=${RequestTracker.instance.responseCode(fork.request())}")
        }
        ShadowLog.getLogsForTag("Statistics").forEach { println("  statistics: ${it.msg}") }

        println("== job 3: the refused addresses were marked failed")
        listOf("127.0.0.2", "127.0.0.1").forEach { println("getIpWeight(\"$it\") = ${switcher.getIpWeight(it)}") }
        println("HTTP DNS: ${launcher.httpDnsDao.queryIpInfoList(site, DnsType.TYPE_HTTP, launcher.httpDnsManager.getEnv().deviceInfo().carrier())!!.map { "${it.ip}:${it.port} failCount=${it.failCount}" }}")
        println("lookup($site) = ${show(center.lookup(site))}")
        ShadowLog.getLogsForTag("IPv6 StatHandler").forEach { println("StatHandler: ${it.msg}") }
        println("lookup($api, 443) = ${show(center.lookup(api, 443))}")
    }

    private fun show(response: DnsResponse): String =
        "weight ${response.weight}, sorter ${response.sorter?.javaClass?.simpleName}, " +
            "${response.ipList?.map { "${it.ip}${it.inetAddressList?.map { a -> a.hostAddress }}" }}"

    /** A strategy config: table CoreEntity, rows (host, strategy, ip, weight). */
    private fun writeStrategies(file: File, vararg rows: List<String>) {
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        // joinToString separates with ", ", giving "data1 TEXT, ..., data20 TEXT".
        db.execSQL("CREATE TABLE CoreEntity (${(1..20).joinToString { "data$it TEXT" }})")
        rows.forEach { db.execSQL("INSERT INTO CoreEntity (data1, data2, data3, data4) VALUES (?, ?, ?, ?)", it.toTypedArray()) }
        db.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // The wait is capped at 10 s and returns quietly on timeout.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
    }
}
