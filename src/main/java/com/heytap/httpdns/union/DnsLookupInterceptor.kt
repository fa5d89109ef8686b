package com.heytap.httpdns.union

import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.whilteList.WhiteListInterceptor

/** Answers lookups of whitelisted hosts from HTTP DNS; anything else goes on down the chain. */
internal class DnsLookupInterceptor(
    private val logic: DnsUnionLogic,
    private val logger: Logger,
    private val allnetEnabled: Boolean
) : LookupInterceptor {

    override fun intercept(chain: LookupInterceptor.Chain): DnsResponse {
        val request = chain.request()
        // Only lookups marked by WhiteListInterceptor earlier in the chain; comparing with true
        // also handles a missing attribute.
        if (request.attributes[WhiteListInterceptor.KEY_WHITE_LISTED] == true) {
            val (set, ips) = logic.lookupIpList(DnsIndex(request.target.host, request.target.port))
            // An empty answer falls through to the next interceptor instead of failing the lookup.
            if (ips.isNotEmpty()) {
                logger.debug(TAG, "${request.target} from http dns: set $set, $ips")
                return DnsResponse(ips)
            }
            // allnetEnabled appears only in this log line.
            logger.info(TAG, "${request.target} has no http dns address (allnet=$allnetEnabled), next")
        }
        return chain.proceed(request)
    }

    private companion object {
        const val TAG = "DnsLookupInterceptor"
    }
}
