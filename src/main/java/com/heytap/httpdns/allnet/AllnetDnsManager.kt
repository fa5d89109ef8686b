package com.heytap.httpdns.allnet

import android.content.Context
import android.util.Log
import com.heytap.common.model.DnsType
import com.heytap.httpdns.ResultState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

/** The allnet DNS service: no resolver here; it keeps its settings and the reported results. */
object AllnetDnsManager {
    private const val TAG = "AllnetDnsManager"

    /**
     * Volatile so that lookupType on another thread sees the appId set by init.
     */
    @Volatile
    private var appId: String? = null

    /**
     * Each report adds one line, and nothing in this object removes lines.
     */
    val reported = CopyOnWriteArrayList<String>()

    /**
     * Only appId is kept here, and a second call replaces it.
     */
    fun init(context: Context, appId: String, appKey: String, appSecret: String, executor: ExecutorService) {
        this.appId = appId
        Log.i(TAG, "init appId=$appId")
    }

    fun reportResult(businessId: String, url: String, ip: String, result: ResultState) {
        // A null error message is written into the line as "null".
        val line = "$businessId $url $ip success=${result.success} fromAllnet=${result.fromAllnet} error=${result.errorMessage}"
        reported.add(line)
        Log.i(TAG, "report $line")
    }

    /** The lookup type allnet serves: none (0) before init. */
    fun lookupType(): Int = if (appId == null) 0 else DnsType.TYPE_HTTP_ALLNET.value()
}
