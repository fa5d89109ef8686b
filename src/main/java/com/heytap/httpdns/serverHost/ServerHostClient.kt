package com.heytap.httpdns.serverHost

import com.heytap.common.Logger
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.trace.Tracer
import java.io.IOException
import java.net.URLEncoder

/** Sends requests to the HTTP DNS servers and gives back the first accepted, parsed answer. */
class ServerHostClient(
    private val env: DnsEnvironment,
    private val logger: Logger,
    private val tracer: Tracer?,
    private val transport: ServerHostTransport
) {
    fun <T> sendRequest(request: ServerHostRequest<T>): T? {
        // Without tryEachServer only the first URL, the configured base, is asked.
        val urls = transport.serverUrls().let { if (request.tryEachServer) it else it.take(1) }
        // Keys and values are form-encoded in insertion order, e.g. region "a b" becomes
        // region=a+b.
        val query = request.params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        for (base in urls) {
            val url = base + request.path + if (query.isEmpty()) "" else "?$query"
            val response = try {
                transport.get(url)
            } catch (e: IOException) {
                logger.warn(TAG, "request $url failed: $e")
                null
            }
            // After an IOException the parser still runs with null, and it may still produce a
            // result.
            val result = request.parser(response)
            if (request.checker(result)) {
                logger.debug(TAG, "request $url accepted")
                return result
            }
            logger.debug(TAG, "request $url gave no accepted result")
        }
        // Null when there are no server URLs or when no server gave an accepted result.
        return null
    }

    private companion object {
        const val TAG = "ServerHostClient"
    }
}
