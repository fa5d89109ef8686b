package com.heytap.httpdns.serverHost

import com.heytap.httpdns.env.DnsEnvironment
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** GETs URLs of the HTTP DNS servers that [ServerHostManager] names. */
class ServerHostTransport(private val manager: ServerHostManager) {
    fun serverUrls(): List<String> = manager.serverUrls()

    @Throws(IOException::class)
    fun get(url: String): ServerHostResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // 5 s each to connect and to read, so one server can take about 10 s before the next
            // one is tried.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            val code = connection.responseCode
            // Error bodies are read as well, so the parser sees them; errorStream may be null,
            // which gives a null body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            return ServerHostResponse(code, connection.responseMessage, body)
        } finally {
            // Disconnects on every path, including when reading throws.
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 5000
    }
}

object ServerHostClientFactory {
    fun create(env: DnsEnvironment, manager: ServerHostManager): ServerHostTransport = ServerHostTransport(manager)
}
