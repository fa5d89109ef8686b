/*
 * Loads, verifies and refreshes the cloud config data of one product, and serves as the callback
 * and id lookup that its ConfigStore and client holder call back into. load registers default ids,
 * verifies and unpacks bundled local configs into their storage dirs, then reads configs already
 * on disk from dirConfig. It hands those configs to the caller with a continuation that marks them
 * checked in the store. Network checks go through a lazily built ClientHolderFactory that wraps a
 * CheckUpdateClient. configStore is the shared record of ids, traces and failures that every path
 * updates.
 */
package com.heytap.nearx.cloudconfig.storage

import android.content.Context

import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.CloudConfigController
import com.heytap.nearx.cloudconfig.api.ConfigCallback
import com.heytap.nearx.cloudconfig.api.ConfigService
import com.heytap.nearx.cloudconfig.api.LocalConfig
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.condition.MatchConditions
import com.heytap.nearx.cloudconfig.service.RuntimeService
import com.heytap.nearx.cloudconfig.storage.processor.ConfigFileChecker
import com.heytap.nearx.cloudconfig.storage.processor.ConfigRequestTracker
import com.heytap.nearx.cloudconfig.storage.processor.DatabaseProcessor
import com.heytap.nearx.cloudconfig.storage.processor.FileProcessor
import com.heytap.nearx.cloudconfig.storage.processor.ZipFileProcessor
import com.heytap.nearx.cloudconfig.task.CloudConfigTask
import com.heytap.nearx.cloudconfig.trace.ConfigStore
import com.heytap.nearx.net.HttpClient

import java.util.concurrent.CopyOnWriteArrayList

class ConfigDataSource private constructor(
    private val controller: CloudConfigController,
    private val productId: String,
    private val productType: Int,
    private val dirConfig: DirConfig,
    private val matchConditions: MatchConditions
) : ConfigCallback<ConfigData>,
    ConfigIdLookup {
    /**
     * Read from dirConfig once at construction, so later changes in dirConfig are not reflected
     * here.
     */
    private var version: Int = dirConfig.version()

    /**
     * The store receives this instance as its lookup and callback, so store events come back
     * through createTask, onResult and the error methods below.
     */
    val configStore = with(dirConfig) {
        ConfigStore(
            this@ConfigDataSource,
            this,
            controller.logger()
        )
    }

    /**
     * Lazy, so services are looked up on first network use; the !! calls throw if HttpClient,
     * ConfigService or RuntimeService is not registered on the controller by then.
     */
    private val clientHolder by lazy {

        val client = controller.getService(HttpClient::class.java)!!
        ClientHolderFactory(
            this.dirConfig,
            controller.logger(),
            configStore,
            client,
            controller.getService(ConfigService::class.java)!!,
            controller.getService(RuntimeService::class.java)!!,
            CheckUpdateClient(client, controller.logger(), productId, matchConditions),
            this.signatureKey(),
            this
        )
    }

    /**
     * Each local config is checked on its own: a thrown exception is logged and reported to the
     * controller, and the loop moves on. Only configs that pass the check are returned, including
     * those whose type matches none of the three processors.
     */
    private fun loadLocalConfigs(
        context: Context,
        localConfigs: List<LocalConfig>
    ): List<ConfigData> {
        val result = CopyOnWriteArrayList<ConfigData>()
        for (localConfig in localConfigs) {
            try {
                // The checker reads the config's bytes, verifies them with signatureKey, and
                // records progress in the store trace for the config id it finds.
                ConfigFileChecker(dirConfig, localConfig.bytes().inputStream(), signatureKey()) { configId -> trace(configId) }.check()
                    .apply {
                        if (!isSuccess()) {
                            logInfo("Local ConfigItem[${configData()?.configId()}] ,$this taskName:LocalSourceCloudTask checkFileFailed", "Asset")
                        } else {
                            // configData() is assumed non-null once the check succeeded. Type 1
                            // goes to the database dir, 2 to the file dir and 3 to the zip-file
                            // dir.
                            when (configData()!!.type()) {
                                1 -> {
                                    logInfo("Local unzip ConfigItem[${configData()?.configId()}] and copy to database dir: $this", "Asset")
                                    DatabaseProcessor(dirConfig, this, null).process()
                                }
                                2 -> {
                                    logInfo("Local unzip ConfigItem[${configData()?.configId()}] and copy to file dir: $this", "Asset")
                                    FileProcessor(dirConfig, this, null).process()
                                }
                                3 -> {
                                    logInfo("Local unzip ConfigItem[${configData()?.configId()}] and copy to ZipFile dir: $this", "Asset")
                                    ZipFileProcessor(dirConfig, this, null).process()
                                }
                            }
                            result.add(configData()!!)
                        }
                    }
            } catch (e: Exception) {
                logInfo("copy default assetConfigs failed: $e", "Asset")
                controller.onError(e.message ?: "copy default assetConfigs failed: ", e)
            }
        }
        return result
    }

    private fun loadCheckedConfigs(): List<ConfigData> {
        logInfo("start checkout local configFiles and do merge when duplicated.")
        // A failed checkout is reported to the controller and yields an empty list, so load still
        // invokes its callback.
        val newConfigList: List<ConfigData> = try {
            dirConfig.checkoutConfigs()
        } catch (e: Exception) {
            logInfo("checkUpdateRequest failed, reason is $e", "Request")
            controller.onError(e.message ?: "", e)
            CopyOnWriteArrayList<ConfigData>()
        }
        logInfo("refresh local configs and newConfigList is $newConfigList")
        return newConfigList
    }

    companion object {

        fun create(
            controller: CloudConfigController,
            productId: String,
            productType: Int,
            dirConfig: DirConfig,
            matchConditions: MatchConditions
        ): ConfigDataSource {
            return ConfigDataSource(
                controller,
                productId,
                productType,
                dirConfig,
                matchConditions
            )
        }
    }

    private fun logInfo(obj: Any, tag: String = "DataSource") {
        controller.logger().d(tag, "$obj")
    }

    private fun signatureKey(): String {
        // In the test environment the key comes from TestEnv; otherwise this fixed hex constant is
        // used for both local checks and the client holder.
        return if (controller.isTestEnv()) TestEnv.cloudConfigSignatureKey() else "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da"
    }

    private fun trace(configId: String): ConfigTrace {
        return configStore.trace(configId)
    }

    /**
     * Throws if the item lacks a config id, type or version, since each is unwrapped with !!. Task
     * log output is routed to the "TASK" tag.
     */
    override fun createTask(configItem: ConfigItem): CloudConfigTask {
        return CloudConfigTask.create(
            productType,
            productId,
            configItem.configId()!!,
            configItem.configType()!!,
            configItem.version()!!,
            matchConditions.channelId(),
            matchConditions.extraConditions(),
            controller,
            configStore
        ) {
            logInfo(it, "TASK")
        }
    }

    override fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        controller.recordCustomEvent(context, categoryId, eventId, map)
    }

    fun checkUpdate(context: Context, configId: String, isInternetAvailable: Boolean) {
        // A request is made only when no version of the id is stored yet and no request for it is
        // in flight; otherwise the call does nothing.
        if (dirConfig.configVersion(configId) <= 0
            && !ConfigRequestTracker.getInstance().isRequesting(configId)
        ) {
            if (!isInternetAvailable) {
                // Without network the failure is recorded in the store with code -4 instead of
                // sending a request.
                configStore.onFailure(
                    0, configId, -4,
                    IllegalStateException("request configs failed [timeInterval or network Useless] when checking update..")
                )
            } else {
                clientHolder.checkUpdate(context, listOf(configId))
            }
        }
    }

    fun load(
        context: Context,
        localConfigs: List<LocalConfig>,
        defaultConfigs: List<String>,
        callback: (List<ConfigData>, () -> Unit) -> Unit
    ) {
        // Order matters: ids are registered first, then local results are pushed to the store,
        // then the on-disk list is passed to the caller. The store learns those configs are
        // checked only when the caller invokes the continuation.
        configStore.addConfigIds(defaultConfigs)
        configStore.onLocalConfigsLoaded(loadLocalConfigs(context, localConfigs))
        loadCheckedConfigs().run {
            callback(this) { configStore.onConfigsChecked(this) }
        }
    }

    override fun onResult(result: ConfigData) {
        // Touching clientHolder here creates it if no network check has run yet.
        clientHolder.notifyConfigChanged(result.configId(), result.type(), result.version())
    }

    fun reportConfigStatus(configId: String, beginCode: Int, endCode: Int) {
        // The controller takes the begin code first, so the arguments are reordered.
        controller.reportConfigStatus(beginCode, configId, endCode)
    }

    override fun onError(msg: String, throwable: Throwable) {
        controller.onError(msg, throwable)
    }

    override fun onLoadFailure(t: Throwable) {
        logInfo("on config Data loaded failure: $t")
    }

    fun addConfigs(configList: List<String>) {
        configStore.addConfigIds(configList)
    }

    fun checkForNewConfigs(context: Context, keyList: List<String>): Boolean {
        // Merges caller keys with ids still waiting in the store, e.g. ["a","b"] plus waiting
        // ["b","c"] requests ["a","b","c"] after distinct. If both are empty it returns false
        // without creating clientHolder.
        val newConfigs = keyList + configStore.waitingConfigs()
        if (newConfigs.isNotEmpty()) {
            return clientHolder.checkUpdate(context, newConfigs.distinct())
        }
        return false
    }

    fun failPendingConfigs() {
        // Locks on this instance while reading the waiting list and marking each of its ids failed
        // with code -4.
        synchronized(this) {
            val waitConfigs = configStore.waitingConfigs()
            waitConfigs.forEach {
                configStore.onFailure(
                    0, it, -4,
                    IllegalStateException("request configs failed [timeInterval or network Useless] when checking update..")
                )
            }
        }
    }
}
