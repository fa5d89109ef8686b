package com.heytap.httpdns.serverHost

/** The HTTP DNS server's answer: status code, status message and body. */
class ServerHostResponse(private val code: Int, private val message: String?, private val body: String?) {
    /**
     * Only 200 counts as success; other 2xx codes do not.
     */
    fun isSuccess(): Boolean = code == 200

    fun code(): Int = code

    fun message(): String? = message

    fun body(): String? = body
}
