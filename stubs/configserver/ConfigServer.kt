// Stand-in for the cloud-config server: a JDK HttpServer on 127.0.0.1 (port given, or 0 for a free
// one) serving the configs found in a folder. Each file there named <configId>@<version>.<ext> is
// one version of a config; the type comes from the extension (db = 1 database, zip = 3 folder,
// anything else = 2 file). A check-update request (GET ?body=Base64url(gzip(request))) is answered
// by comparing the client's versions with the newest version held per config; /dl/<file> serves
// the file.
package configserver

import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.ungzip
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class ConfigServer @JvmOverloads constructor(private val folder: File, port: Int = 0) : Closeable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The check-update requests received, in order. */
    val requests: MutableList<CheckUpdateConfigRequest> = CopyOnWriteArrayList()

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.path
                if (path.startsWith("/dl/")) download(exchange, path.removePrefix("/dl/")) else checkUpdate(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, e.toString().toByteArray())
            }
        }
        server.start()
    }

    /** The newest version of each config in the folder: id -> (type, version, file). */
    fun configs(): Map<String, Triple<Int, Int, File>> {
        val held = HashMap<String, Triple<Int, Int, File>>()
        folder.listFiles()?.forEach { file ->
            val match = NAME.matchEntire(file.name) ?: return@forEach
            val (id, version, ext) = match.destructured
            val type = when (ext) { "db" -> 1; "zip" -> 3; else -> 2 }
            val current = held[id]
            if (current == null || current.second < version.toInt()) held[id] = Triple(type, version.toInt(), file)
        }
        return held
    }

    private fun checkUpdate(exchange: HttpExchange) {
        val body = query(exchange)["body"]
        if (body == null || exchange.requestHeaders.getFirst("cloud_conf_product_id").isNullOrEmpty()) {
            reply(exchange, 400, "missing body or product id".toByteArray())
            return
        }
        val request = CheckUpdateConfigRequest.ADAPTER.decode(Base64.getUrlDecoder().decode(body).ungzip())
        requests.add(request)
        val held = configs()
        val items = request.items.map { asked ->
            val config = held[asked.configCode]
            if (config == null) {
                ConfigItem(asked.configCode, 0, -2)
            } else {
                val (type, version, file) = config
                ConfigItem(asked.configCode, type, version, "http://127.0.0.1:$port/dl/${file.name}", 0, md5(file.readBytes()))
            }
        }
        val response = CheckUpdateConfigResponse(200, items, held.values.maxOfOrNull { it.second } ?: 0)
        reply(exchange, 200, CheckUpdateConfigResponse.ADAPTER.encode(response).gzip())
    }

    private fun download(exchange: HttpExchange, name: String) {
        val file = File(folder, name)
        if (name.contains('/') || !file.isFile) reply(exchange, 404, "no such config".toByteArray())
        else reply(exchange, 200, file.readBytes())
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun reply(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        private val NAME = Regex("""([A-Za-z0-9_-]+)@(\d+)\.(\w+)""")

        private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A bundled config package as the app would ship it, signed with the test key of TestEnv. */
        @JvmStatic
        fun pack(configId: String, type: Int, version: Int, payload: ByteArray): ByteArray {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use {
                it.writeUTF(configId); it.writeInt(type); it.writeInt(version); it.writeInt(payload.size); it.write(payload)
            }
            val signed = bytes.toByteArray()
            val signature = TestEnv.sign(signed)
            return ByteArrayOutputStream().apply {
                write(signed)
                DataOutputStream(this).use { it.writeInt(signature.size); it.write(signature) }
            }.toByteArray()
        }
    }
}
