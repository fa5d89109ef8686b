package com.heytap.httpdns.serverHost

/** A request to the HTTP DNS server; with [tryEachServer] the servers are asked in turn. */
class ServerHostRequest<T>(val path: String, val tryEachServer: Boolean) {
    val params: MutableMap<String, String> = linkedMapOf()
    /**
     * The default parser gives null, so without setParser no answer is ever accepted.
     */
    var parser: (ServerHostResponse?) -> T? = { null }
        private set
    /**
     * By default any non-null parse result is accepted.
     */
    var checker: (T?) -> Boolean = { it != null }
        private set

    fun setResultChecker(checker: (T?) -> Boolean): ServerHostRequest<T> = apply { this.checker = checker }

    fun setParser(parser: (ServerHostResponse?) -> T?): ServerHostRequest<T> = apply { this.parser = parser }

    fun addParam(key: String, value: String): ServerHostRequest<T> = apply { params[key] = value }
}
