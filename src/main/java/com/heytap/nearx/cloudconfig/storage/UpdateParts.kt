package com.heytap.nearx.cloudconfig.storage

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateResponse
import com.heytap.nearx.cloudconfig.bean.ConfigDetail
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigRequestItem
import com.heytap.nearx.cloudconfig.device.util.ContextUtil

/** The updater's check-update call: asks the server through [client] about the given items. */
class CheckUpdateRequest(private val client: CheckUpdateClient) {

    /**
     * A null host is sent as an empty string. Only each item's configCode and version are passed
     * on.
     */
    fun request(host: String?, items: List<ConfigRequestItem>, conditionsDimen: Int): CheckUpdateResponse {
        val response = client.checkUpdate(
            host ?: "",
            items.map { CheckUpdateConfigItem(it.configCode, it.version) },
            conditionsDimen
        )
        return CheckUpdateResponse(response.code, response.items, response.maxVersion)
    }
}

/** What the updater leaves to its owner: download sessions, stats and unexpected errors. */
interface UpdateLogic {

    fun newDownloadSession(item: ConfigItem): DownloadSession

    fun recordStat(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    fun handleException(msg: String, e: Throwable)
}

/** The outcome of downloading and storing one config item. */
class DownloadSession(private val item: ConfigItem) {

    /**
     * Volatile so that a code or exception set on one thread is seen by a reader on another.
     */
    @Volatile
    private var errorCode = 0

    @Volatile
    private var exception: Throwable? = null

    /**
     * cost_ms counts from construction of the session, not from the start of the download.
     */
    private val startTime = System.currentTimeMillis()

    fun setErrorCode(code: Int) {
        errorCode = code
    }

    /** The recorded code; -1 when only an exception was recorded. */
    fun errorCode(): Int = if (errorCode == 0 && exception != null) -1 else errorCode

    fun onException(e: Throwable) {
        exception = e
    }

    /**
     * Success needs both conditions: no code set and no exception recorded.
     */
    fun isSuccess(): Boolean = errorCode == 0 && exception == null

    /**
     * Exception text takes precedence over the code. Returns null when neither was recorded.
     */
    fun errorMessage(): String? = exception?.toString() ?: if (errorCode != 0) "error code $errorCode" else null

    /**
     * The network type is read when this is called, not when the download ran.
     */
    fun statMap(context: Context): Map<String, String>? = mapOf(
        "config_id" to (item.configCode ?: ""),
        "config_type" to (item.configType ?: 0).toString(),
        "config_version" to (item.version ?: 0).toString(),
        "result" to if (isSuccess()) "success" else "failed(${errorCode()})",
        "net_type" to ContextUtil.getNetWorkType(context),
        "cost_ms" to (System.currentTimeMillis() - startTime).toString()
    )
}

/** The dispatcher's owner: told of new versions, updated configs and failures. */
interface ConfigCallback {

    fun onConfigNewVersion(configId: String, version: Int, configVersion: Int)

    fun onConfigUpdated(detail: ConfigDetail)

    fun onError(e: Throwable)
}
