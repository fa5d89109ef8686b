/*
 * Checks a server for newer versions of configuration items and applies what it returns.
 * requestUpdate hands the work to TaskExecutor, which builds request items from the local
 * versions; checkUpdate sends them through CheckUpdateRequest, and requestingIds stops the same
 * code from being requested twice at once. A matching response with code 200 and a positive
 * maxVersion goes to processItems, which downloads, removes or reports each item, and downloadItem
 * stores each download according to its config type. resultFlags is cleared before each processing
 * pass, filled by failed downloads and then read to set the current version marker. The product
 * version is raised and the retry policy reset only when every download succeeded.
 */
package com.heytap.nearx.cloudconfig.storage

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.PathProvider
import com.heytap.nearx.cloudconfig.api.StateListener
import com.heytap.nearx.cloudconfig.bean.CheckUpdateResponse
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigRequestItem
import com.heytap.nearx.cloudconfig.device.util.ContextUtil
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.storage.task.ConfigDownloadTask
import com.heytap.nearx.cloudconfig.storage.task.DatabaseSaveTask
import com.heytap.nearx.cloudconfig.storage.task.FileUnzipTask
import com.heytap.nearx.cloudconfig.storage.task.PluginDownloadTask
import com.heytap.nearx.cloudconfig.observable.TaskExecutor
import com.heytap.nearx.net.HttpClient
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * All collaborators are passed in: signatureKey goes to each ConfigDownloadTask, and iLogic
 * supplies download sessions, stat recording and exception handling.
 */
class ConfigUpdater(
    private val dirConfig: LocalConfigStore,
    private val logger: Logger,
    private val stateListener: StateListener,
    private val httpClient: HttpClient,
    private val areaHost: AreaHost,
    private val iRetryPolicy: RetryPolicy,
    private val checkUpdateRequest: CheckUpdateRequest,
    private val signatureKey: String,
    private val iLogic: UpdateLogic
) {

    // 请求更新的Id保存
    private val requestingIds = CopyOnWriteArraySet<String?>()
    // 下载中的Id保存
    private val downloadingIds = CopyOnWriteArrayList<String>()
    // 置位标志
    private val resultFlags = CopyOnWriteArrayList<Int>()
    /**
     * An empty array used only as a lock; it guards additions to and removals from downloadingIds
     * in processItems and onDownloadFinished.
     */
    private val lock = ByteArray(0)

    /**
     * Reads the locally stored version for a code; used both to build request items and to compare
     * against the server version in processItems.
     */
    private fun getLocalVersion(configId: String): Int {
        return dirConfig.getConfigVersion(configId)
    }

    /**
     * Reports error code -5; the !! operators throw a NullPointerException if the response left
     * the type or code null.
     */
    private fun reportItemExists(configItem: ConfigItem) {
        stateListener.onError(
            configItem.configType!!,
            configItem.configCode!!,
            -5,
            IllegalArgumentException("配置项已存在。")
        )
    }

    /**
     * Reports -8 for type 3 items whose server version is -1 or below the local one, and for
     * removals whose local directory is absent; the message shows whatever version the caller
     * passes.
     */
    private fun reportItemDeleted(configItem: ConfigItem, localVersion: Int) {
        val msg = "后台已删除停用配置，配置项code [" + configItem.configCode!! +
                "]，配置项Version [" + localVersion + "]，请检查对应配置项是否正确！！"
        stateListener.onError(
            configItem.configType!!, configItem.configCode!!,
            -8, IllegalArgumentException(msg)
        )
    }

    private fun logValue(value: Any, tag: String) {
        logger.info(tag, value.toString())
    }

    /**
     * Logs a warning and reports -2, with a null type reported as 0; used for version -2 items and
     * for items with non-positive versions when maxVersion is not positive.
     */
    private fun reportInvalidItem(name: String, type: Int?) {
        val msg = "非法的产品id 或 配置项code [$name]，请检查配置后台对应配置项是否正确！！"
        logger.warn("DataSource", msg)
        stateListener.onError(
            type ?: 0,
            name,
            -2,
            IllegalArgumentException(msg)
        )
    }

    /**
     * Records the current time as the check time first, then reports -101 with type 0 for every
     * requested code; called for an empty update list, a non-200 response or a missing host.
     */
    private fun reportCheckError(checkItemList: List<ConfigRequestItem>) {
        iRetryPolicy.recordCheckTime(System.currentTimeMillis().toString()) // 更新检查时间
        for (item in checkItemList) {
            stateListener.onError(
                0,
                item.configCode!!,
                -101,
                IllegalStateException("配置项 ：" + item.configCode + " 请求检查更新出错.....")
            )
        }
    }

    /**
     * Downloads one item, stores it by type and returns whether the session ended successfully. A
     * Wi-Fi-only item on another network returns false early, with no stat report; on every other
     * path the session's stats are recorded after the finally block, whether the download worked
     * or not.
     */
    private fun downloadItem(context: Context, item: ConfigItem): Boolean {
        var downloadStatus = true
        val downLoadTask = "Down[" + item.configCode + "]"
        val netStatus = ContextUtil.getNetWorkType(context)
        val downloadSession = iLogic.newDownloadSession(item)
        logValue(
            "检查网络状态: 当前为「" + (if (item.netType != null && item.netType == 1) "仅Wifi下载" else "有网络均可下载") + '」',
            downLoadTask
        )
        // 仅Wifi下载的配置项在非Wifi网络下不下载
        if (item.netType != null && item.netType == 1 && (item.netType != 1 || netStatus != "WIFI")) {
            // The condition reduces to netType 1 on a network other than WIFI; flag 1 later makes
            // checkUpdate set the current version marker to 1.
            resultFlags.add(1)
            downloadSession.setErrorCode(-12)
            stateListener.onError(
                item.configType!!,
                item.configCode!!,
                downloadSession.errorCode(),
                IllegalStateException("当前设备网络类型 [$netStatus] 与下载配置项：" + item.configCode + " 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络...")
            )
            return false
        }
        try {
            // The retry count comes from the retry policy and is converted to Int for the task.
            val downResult = ConfigDownloadTask(
                dirConfig,
                httpClient,
                downloadSession,
                item,
                signatureKey,
                iRetryPolicy.retryTime().toInt()
            ).download()
            if (downResult.isSuccess())// 下载成功,解包
            {
                val downItem = downResult.configData()
                logValue(
                    "配置项 [" + downItem?.configCode + "]下载校验成功，文件目录为: " + downResult.filePath(),
                    downLoadTask
                )
                // Type 1 is saved to the database, type 2 is unzipped to a file directory and type
                // 3 goes to the plugin directory; any other type is only logged, and the result
                // then rests on the session state.
                when (item.configType) {
                    1 -> {
                        logValue(
                            "解压配置项[" + downResult.configData()?.configCode + "] 并存放至 数据库",
                            downLoadTask
                        )
                        DatabaseSaveTask(dirConfig, downResult, downloadSession).process()
                    }

                    2 -> {
                        logValue(
                            "解压配置项[" + downResult.configData()?.configCode + "] 并存放至文件目录",
                            downLoadTask
                        )
                        FileUnzipTask(dirConfig, downResult, downloadSession).process()
                    }

                    3 -> {
                        logValue(
                            "解压配置项[" + downResult.configData()?.configCode + "] 存放至插件包目录",
                            downLoadTask
                        )
                        PluginDownloadTask(dirConfig, downResult, downloadSession).process()
                    }

                    else -> {
                        logValue(
                            "未知的配置项" + downResult.configData()?.configCode + "]，解压失败",
                            downLoadTask
                        )
                    }
                } // END when (item.configType)
                // onConfigUpdated fires only when the storage task left the session successful;
                // the path is built from code, version and type, the same way the removal branch
                // builds it.
                if (downloadSession.isSuccess()) stateListener.onConfigUpdated(
                    item.configType!!,
                    item.configCode!!,
                    item.version!!,
                    PathProvider.buildConfigPath(dirConfig, item.configCode!!, item.version!!, item.configType!!)
                )

            } else // 下载失败 ...
            {
                logValue(
                    "配置项 [" + downResult.configData()?.configCode + "] 下载失败...",
                    downLoadTask
                )
            } // END IF
        } catch (e: Throwable) {
            // Any Throwable, including one from a storage task or a null item field, goes into the
            // session and forces a false result; the finally block then reports it.
            downloadSession.onException(e)
            downloadStatus = false
        } finally {
            // 下载失败
            if (!downloadSession.isSuccess()) {
                // The session state decides failure, so a download that failed without throwing
                // also returns false here.
                downloadStatus = false
                stateListener.onError(
                    item.configType!!,
                    item.configCode!!,
                    downloadSession.errorCode(),
                    IllegalStateException("下载失败异常配置项：" + item.configCode + ", 错误信息 ：message-> " + downloadSession.errorMessage())
                )
                // The network is read again after the failure.
                val currentNet = ContextUtil.getNetWorkType(context)
                logValue(
                    "cloudConfig:[" + item.configCode!! + "].... 下载失败了,当前网络状态：$currentNet",
                    downLoadTask
                )
                // UNKNOWN adds flag 0, and WIFI adds flag 1 only for Wi-Fi-only items; a failure
                // on mobile data for an unrestricted item adds no flag.
                if (currentNet == "UNKNOWN") {
                    resultFlags.add(0)
                }
                if (currentNet == "WIFI") {
                    if (item.netType != null && item.netType == 1) resultFlags.add(1)
                }
            }
        }
        val report = downloadSession.statMap(context) // 打印上报
        if (report != null) {
            iLogic.recordStat(context, "10010", "10011", report)
        }
        return downloadStatus
    }

    /** 验证请求与响应
     * @param checkItemList      config list
     * @param response config list
     */
    private fun checkResponseMatch(
        checkItemList: List<ConfigRequestItem>,
        response: CheckUpdateResponse
    ): Boolean {
        // An empty or null response list passes; otherwise each requested code must appear in the
        // response. Example: a request for a and b with a response holding only a reports b with
        // -11 and returns false; only the first missing code is reported.
        val responseConfigCodes = CopyOnWriteArrayList<String>()
        if (!response.items.isNullOrEmpty()) {
            for (item in response.items!!) {
                responseConfigCodes.add(item.configCode!!)
            }
            val notResponseConfig = checkItemList.firstOrNull {
                !responseConfigCodes.contains(it.configCode)
            }
            if (notResponseConfig != null) {
                stateListener.onError(
                    0,
                    notResponseConfig.configCode!!,
                    -11,
                    IllegalStateException("response config_code:" + responseConfigCodes
                            + " no match request config_code:" + notResponseConfig.configCode
                            + ", response data:" + response.items)
                )
                return false
            }
        }
        return true
    }

    /**
     * 检查更新，发送http请求到服务器
     */
    private fun checkUpdate(context: Context, checkItemList: List<ConfigRequestItem>) {
        try {
            val requestList = ArrayList<ConfigRequestItem>()
            // 过滤 key
            synchronized(requestingIds) {
                // Codes already in requestingIds are skipped, so while a is in flight a call for a
                // and b requests only b; if every code is in flight the method returns without
                // calling the server.
                for (requestKey in checkItemList) {
                    if (!requestingIds.contains(requestKey.configCode)) {
                        requestList.add(requestKey)
                    }
                }
                if (requestList.isEmpty()) {
                    return
                }
                val requestConfigCodes = ArrayList<String?>(requestList.size)
                for (item in requestList) {
                    requestConfigCodes.add(item.configCode)
                    stateListener.onStartCheck(item.configCode.toString())
                }
                // Marking the codes under the same lock as the filter keeps two concurrent callers
                // from both requesting the same code.
                requestingIds.addAll(requestConfigCodes)
            }
            logValue("will checking $requestList", "Request")
            // The HTTP call runs outside the lock so other callers are not blocked while it waits.
            // The codes leave requestingIds even if it throws.
            val responseData = try {
                // The request carries the host, the filtered items and the stored condition
                // dimensions.
                checkUpdateRequest.request(areaHost.host(), requestList, dirConfig.getConditionsDimen());
            } finally {
                // 检查消息，避免重复请求
                synchronized(requestingIds) {
                    val requestIds = ArrayList<String?>(requestList.size)
                    for (item in requestList) {
                        requestIds.add(item.configCode)
                    }
                    requestingIds.removeAll(requestIds)
                }
            }
            // A mismatched response is dropped after checkResponseMatch reports it; the codes have
            // already been released above.
            if (checkResponseMatch(requestList, responseData)) {
                when {
                    responseData.code == 200 -> {
                        if (responseData.items.isNullOrEmpty()) {
                            logValue("config update list is empty, need not to pull new configs", "Request")
                            // An empty list counts as a check error for every requested code,
                            // which also stamps the check time.
                            reportCheckError(requestList)
                            // 即使config update list是空的, 服务端也可能升级ProductVersion
                            responseData.maxVersion?.let {
                                if (it > 0) {
                                    dirConfig.setProductVersion(it)
                                }
                            }
                        } else {
                            if (responseData.maxVersion != null && responseData.maxVersion!! > 0) {
                                // 处理结果多项配置
                                resultFlags.clear()
                                // resultFlags was cleared just above, so flags from an earlier
                                // check cannot affect this pass's marker.
                                if (processItems(context, responseData.items!!)) {
                                    // 全部处理成功，更新ProductVersion，currentVersion
                                    dirConfig.setProductVersion(responseData.maxVersion!!)
                                    // After full success the current version marker becomes -1 and
                                    // the retry policy is reset.
                                    dirConfig.setCurrentVersion(-1)
                                    iRetryPolicy.reset() // reset策略
                                } else {
                                    // 部份处理失败，ProductVersion不变，currentVersion根据resultFlags打标
                                    if (resultFlags.contains(1)) {
                                        // Example: one Wi-Fi-only item skipped on mobile data adds
                                        // flag 1, so the marker becomes 1; failures that only add
                                        // flag 0 give 0.
                                        dirConfig.setCurrentVersion(1)
                                    } else {
                                        dirConfig.setCurrentVersion(0)
                                    }
                                    // The check time is stamped unless the marker is 1 and the
                                    // store is in debug mode.
                                    if (dirConfig.getCurrentVersion() != 1 ||
                                        !dirConfig.isDebug
                                    ) {
                                        iRetryPolicy.recordCheckTime(System.currentTimeMillis().toString()) // 更新检查时间
                                    }
                                }
                                // Extra conditions are cleared after every processing pass,
                                // whether or not it succeeded.
                                dirConfig.clearOtherConditions()// 清除额外参数
                            } else {
                                logValue(
                                    "unavailable checkUpdate Request, maxVersion is 0",
                                    "Request"
                                )
                                // Only items with non-positive versions are reported; an item with
                                // a null version makes the !! throw, and that exception ends in
                                // the outer catch.
                                val errorItemList =
                                    responseData.items!!.filter { item -> item.version!! <= 0 }
                                for (errorItem in errorItemList) {
                                    reportInvalidItem(errorItem.configCode!!, errorItem.configType)
                                }
                            }
                        }
                    }

                    else -> {
                        logValue(
                            "request failed, errorCode is ${responseData.code}. please check network , request params or server response",
                            "Request"
                        )
                        // Any non-200 code is a check error for every requested code.
                        reportCheckError(requestList)
                    }
                }
            }
        } catch (e: Exception) {
            // Http request 失败
            logValue("checkUpdateRequest failed, reason is " + e, "Request")
            // Exceptions from filtering, the request, response handling or processing land here;
            // an empty string replaces a null message.
            iLogic.handleException(e.message ?: "", e)
        }
    }

    /**
     * Returns false only when a download fails; errors for existing, deleted, stopped or invalid
     * items do not change the result. A null version counts as 0, and versions other than
     * positive, -1, 0 and -2 match no branch and are skipped.
     */
    private fun processItems(context: Context, itemList: List<ConfigItem>): Boolean {
        var allSuccess = true
        val iterator = itemList.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val expectedVersion = item.version ?: 0
            val localVersion = getLocalVersion(item.configCode!!)
            when {
                expectedVersion > 0 -> {
                    when {
                        localVersion == expectedVersion -> { // 预期相同
                            reportItemExists(item)
                        }

                        // After the equality check this branch only sees a lower local version,
                        // e.g. local 3 and server 5.
                        localVersion <= expectedVersion -> { // 本地版本低于预期，需要下载
                            logValue(
                                "start download ConfigItem: $item",
                                "Down[" + item.configCode + "]"
                            )
                            stateListener.onStartDownload(item.configType!!, item.configCode!!, expectedVersion)
                            // The code is recorded as downloading before the download starts;
                            // onDownloadFinished removes it.
                            synchronized(lock) {
                                downloadingIds.add(item.configCode!!)
                            }
                            // The non-short-circuit and keeps downloading every remaining item
                            // after one fails.
                            allSuccess = allSuccess and downloadItem(context, item)
                        }

                        else -> { // 本地版本高于预期
                            // A higher local version, e.g. local 6 and server 5, is reported as
                            // deleted for type 3 and as existing otherwise.
                            if (3 == item.configType) {
                                reportItemDeleted(item, localVersion)
                            } else {
                                reportItemExists(item)
                            }
                        }
                    }
                }

                expectedVersion == -1 -> { // 配置需要移除 + 清除对应缓存目录
                    // Plugins (type 3) are only reported; other types remove the directory built
                    // from the local version, if it exists.
                    if (3 == item.configType) {
                        reportItemDeleted(item, localVersion)
                    } else { // use local currentVersion
                        val localVersion = getLocalVersion(item.configCode!!)
                        val path =
                            PathProvider.buildConfigPath(
                                dirConfig,
                                item.configCode!!,
                                localVersion,
                                item.configType!!
                            )
                        val configPath = File(path)
                        if (configPath.exists()) {
                            dirConfig.clearConfig(
                                item.configCode!!,
                                item.configType!!,
                                configPath
                            )
                            logValue(
                                "start delete local ConfigItem: $configPath",
                                "Clean"
                            )
                            // The removal event carries -1 as its version, not the local version
                            // that built the path.
                            stateListener.onConfigRemoved(
                                item.configType!!,
                                item.configCode!!,
                                expectedVersion,
                                configPath.path
                            )
                        } else {
                            logValue("unavailable module was found " + item.configCode!!, "Clean")
                            // The version in this message is -1, the expected version.
                            reportItemDeleted(item, expectedVersion) // 本地版本缺失
                        }
                    }
                }

                // Version 0, which a null version also becomes, is reported as -3 with a warning.
                expectedVersion == 0 -> {
                    val msg = "后台已停用配置，配置项code [" + item.configCode!! + "]，请检查对应配置项是否正确！！"
                    logger.warn("DataSource", msg)
                    stateListener.onError(
                        item.configType ?: 0,
                        item.configCode!!,
                        -3,
                        IllegalArgumentException(msg)
                    )
                }

                expectedVersion == -2 -> {
                    reportInvalidItem(item.configCode!!, item.configType)
                }
            }
        }
        return allSuccess
    }

    /**
     * Removes the code from downloadingIds under the lock; configType and code are not used, and
     * an unknown id is ignored.
     */
    fun onDownloadFinished(configId: String, configType: Int, code: Int) {
        synchronized(lock) {
            if (downloadingIds.contains(configId)) {
                downloadingIds.remove(configId)
            }
        }
    }

    /** 请求列表
     * @param context  上下文
     * @param keyList config list
     */
    fun requestUpdate(context: Context, keyList: List<String>): Boolean {
        // The work runs on TaskExecutor, so the method returns true at once whatever the outcome.
        TaskExecutor.execute {
            // Empty strings are dropped, and each remaining code is sent with its local version.
            val requestId = keyList.filter { it.isNotEmpty() }
            val checkItemList = ArrayList<ConfigRequestItem>(requestId.size)
            for (id in requestId) {
                checkItemList.add(ConfigRequestItem(id, getLocalVersion(id)))
            }
            // A null or empty host reports onHostEmpty with the current network type and a check
            // error for every code, and no request is sent.
            if (areaHost.host().isNullOrEmpty()) {
                stateListener.onHostEmpty(ContextUtil.getNetWorkType(context))
                reportCheckError(checkItemList)
            } else {
                checkUpdate(context, checkItemList)
            }
        }
        return true
    }
}
