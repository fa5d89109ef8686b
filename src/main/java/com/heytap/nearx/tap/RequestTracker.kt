package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Request
import java.util.Collections
import java.util.WeakHashMap

/** Remembers, per request, the address it was sent to and the status it got. */
class RequestTracker {
    private class Record {
        @Volatile var targetIp: String? = null
        @Volatile var responseCode: Int? = null
    }

    /**
     * Weak keys let a record go with its request. The wrapper adds the thread safety WeakHashMap
     * lacks.
     */
    private val records = Collections.synchronizedMap(WeakHashMap<Request, Record>())

    /**
     * The lock makes get-or-create atomic, so concurrent writers for one request share a record.
     */
    private fun record(request: Request): Record = synchronized(records) { records.getOrPut(request) { Record() } }

    fun recordTargetIp(request: Request, ip: String) {
        record(request).targetIp = ip
    }

    fun recordResponseCode(request: Request, code: Int) {
        record(request).responseCode = code
    }

    /**
     * Reads create nothing. An unknown request or an unset field gives null.
     */
    fun targetIp(request: Request): String? = records[request]?.targetIp

    fun responseCode(request: Request): Int? = records[request]?.responseCode

    companion object {
        @JvmStatic
        val instance = RequestTracker()
    }
}
