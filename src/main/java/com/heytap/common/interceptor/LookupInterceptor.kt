package com.heytap.common.interceptor

import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.DnsResponse
import java.net.UnknownHostException

/** One step of a lookup: answers it, or hands it on with [Chain.proceed] and works on the answer. */
interface LookupInterceptor {
    /**
     * Throws UnknownHostException when the host cannot be resolved.
     */
    @Throws(UnknownHostException::class)
    fun intercept(chain: Chain): DnsResponse

    interface Chain {
        fun request(): DnsRequest

        @Throws(UnknownHostException::class)
        fun proceed(request: DnsRequest): DnsResponse
    }
}
