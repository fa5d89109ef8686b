// Stand-in for the HTTP client interface of the network SDK (com.heytap.nearx.net): it hands each
// request on to the JDK's HttpURLConnection.
package com.heytap.nearx.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeoutException

open class HttpClient {

    /** Runs [request] as a GET; an error status comes back as a response, a failed connection throws. */
    @Throws(IOException::class, TimeoutException::class)
    open fun execute(request: HttpRequest): HttpResponse {
        val connection = URL(request.url()).openConnection() as HttpURLConnection
        try {
            if (request.connectTimeout >= 0) connection.connectTimeout = request.connectTimeout
            if (request.readTimeout >= 0) connection.readTimeout = request.readTimeout
            request.headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readBytes() }
            val headers = connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
            return HttpResponse(code, connection.responseMessage, headers, body)
        } catch (e: SocketTimeoutException) {
            throw TimeoutException(e.message)
        } finally {
            connection.disconnect()
        }
    }
}

class HttpRequest private constructor(
    private val url: String,
    val headers: Map<String, String>,
    val connectTimeout: Int,
    val readTimeout: Int
) {
    fun url(): String = url

    class Builder {
        private var url = ""
        private val headers = LinkedHashMap<String, String>()
        private var connect = -1
        private var read = -1

        fun url(url: String) = apply { this.url = url }

        fun addHeader(name: String, value: String) = apply { headers[name] = value }

        /** Timeouts in ms; -1 keeps the default. */
        fun setTimeout(connectMs: Int, readMs: Int, writeMs: Int) = apply {
            connect = connectMs
            read = readMs
        }

        fun build() = HttpRequest(url, headers.toMap(), connect, read)
    }
}

class HttpResponse(
    private val code: Int,
    private val message: String?,
    private val headers: Map<String, String>,
    private val body: ByteArray?
) {
    fun isSuccess(): Boolean = code in 200..299
    fun body(): ByteArray? = body
    fun code(): Int = code
    fun message(): String? = message
    fun headers(): Map<String, String> = headers
}
