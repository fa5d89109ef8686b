/*
 * Records statistics events for the IP switcher. logEvent turns the key-value pairs into a map,
 * where a repeated key keeps its last value, and writes the event name and that map through the
 * optional logger. When the logger is null, nothing is recorded.
 */
package com.heytap.ipswitcher

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class StatHandler(
        val context: Context,
        private val appCode: Int = HttpStatHelper.APP_CODE,
        private val callback: StatisticCallback?,
        private val logger: Logger?,
        private val executor: Executor = Executors.newSingleThreadExecutor()
) {

    private val packageName by lazy { context.packageName }

    /**
     * Read lazily the first time it is used; any failure while reading the package info yields 0.
     */
    private val versionCode by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Throwable) {
            0
        }
    }

    fun logEvent(event: String, vararg keyValue: Pair<String, String>) {
        keyValue.toMap().run {
            logger?.log(
                    "IPv6 StatHandler",
                    "event $event,value ${toMap().toString()}"
            )
        }
    }
}
