package com.heytap.httpdns

import com.heytap.httpdns.union.DnsUnionLogic

/** Refreshes one host's unit set and addresses; it already runs on the executor, so it asks synchronously. */
internal class RefreshHostTask(
    private val dnsCache: DnsUnionLogic,
    private val manager: HttpDnsManager,
    private val useAsync: Boolean,
    private val host: String
) : Runnable {
    override fun run() {
        // useAsync only reaches the log line; this call is the same either way, since the task
        // already runs on the executor.
        val result = dnsCache.refreshDnsUnion(host, false, true, true)
        manager.getEnv().logger().info("RefreshHostTask", "refresh $host (async=$useAsync) result $result")
    }
}
