package com.heytap.httpdns.whilteList

import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse
import com.heytap.common.interceptor.LookupInterceptor

/** Marks a lookup of a whitelisted host, so the HTTP DNS step after it answers it. */
class WhiteListInterceptor(private val manager: WhiteListManager, private val logger: Logger) : LookupInterceptor {

    override fun intercept(chain: LookupInterceptor.Chain): DnsResponse {
        val request = chain.request()
        // Matched after trimming and lowercasing; the mark is set here but never cleared.
        if (manager.contains(request.target.host)) {
            request.attributes[KEY_WHITE_LISTED] = true
            logger.debug(TAG, "${request.target.host} is whitelisted")
        }
        // Always proceeds, because this step only marks the request.
        return chain.proceed(request)
    }

    companion object {
        const val KEY_WHITE_LISTED = "httpdns_white_listed"
        private const val TAG = "WhiteListInterceptor"
    }
}
