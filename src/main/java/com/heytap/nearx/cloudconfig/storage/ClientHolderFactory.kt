package com.heytap.nearx.cloudconfig.storage

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.ConfigService
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.service.RuntimeService
import com.heytap.nearx.cloudconfig.storage.processor.ConfigRequestTracker
import com.heytap.nearx.cloudconfig.task.CloudConfigTask
import com.heytap.nearx.cloudconfig.trace.ConfigStore
import com.heytap.nearx.net.HttpClient
import java.io.File

/** Looks up what to do with the configs a check found. */
interface ConfigIdLookup {

    fun createTask(configItem: ConfigItem): CloudConfigTask

    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)
}

/** The second front end's checks: one task per newer config; the others are reported failed. */
class ClientHolderFactory(
    private val dirConfig: DirConfig,
    private val logger: Logger,
    private val configStore: ConfigStore,
    private val client: HttpClient,
    private val configService: ConfigService,
    private val runtimeService: RuntimeService,
    private val checkUpdateClient: CheckUpdateClient,
    private val signatureKey: String,
    private val lookup: ConfigIdLookup
) {
    /**
     * Returns true only when at least one task ran. Ids whose check is already in flight are
     * dropped. If every id is dropped, nothing is requested and the result is false.
     */
    fun checkUpdate(context: Context, configIds: List<String>): Boolean {
        val tracker = ConfigRequestTracker.getInstance()
        // start() claims each id atomically. Only claimed ids are released in finally, so ids held
        // by another check stay marked.
        val ids = configIds.filter { tracker.start(it) }
        if (ids.isEmpty()) return false
        try {
            val items = ids.map { CheckUpdateConfigItem(it, dirConfig.configVersion(it)) }
            val response = checkUpdateClient.checkUpdate(configService.checkUpdateUrl(), items, dirConfig.store.getConditionsDimen())
            // Any non-200 reply fails every id with -101 and skips the stat event below.
            if (response.code != 200) {
                ids.forEach { configStore.onFailure(0, it, -101, IllegalStateException("check update failed: ${response.code}")) }
                return false
            }
            var started = false
            for (id in ids) {
                val item = response.items.firstOrNull { it.configCode == id }
                // A missing item and a version of 0 or less are both reported as unknown or
                // disabled (-2).
                val version = item?.version ?: 0
                when {
                    item == null || version <= 0 ->
                        configStore.onFailure(item?.configType ?: 0, id, -2, IllegalArgumentException("unknown or disabled config $id"))
                    // Only a strictly greater version runs a task. Equal or older fails with -5:
                    // stored 3 and server 3 gives -5.
                    version > dirConfig.configVersion(id) -> {
                        logger.d("ClientHolder", "new version of $id: $version")
                        // The task runs on this thread, before the ids are released in finally.
                        lookup.createTask(item).run()
                        started = true
                    }
                    else -> configStore.onFailure(item.configType ?: 0, id, -5, IllegalArgumentException("config $id is up to date"))
                }
            }
            val stat = mapOf("config_ids" to ids.joinToString(","), "code" to response.code.toString())
            lookup.recordCustomEvent(context, "10010", "10012", stat)
            return started
        } finally {
            ids.forEach { tracker.finish(it) }
        }
    }

    /**
     * Dispatches only when a stored file exists for this id, version and type; otherwise reports
     * -1.
     */
    fun notifyConfigChanged(configId: String, type: Int, version: Int) {
        val path = dirConfig.store.buildConfigPath(configId, version, type)
        if (File(path).exists()) {
            dirConfig.dispatcher.onConfigUpdated(type, configId, version, path)
        } else {
            configStore.onFailure(type, configId, -1, IllegalStateException("no stored config at $path"))
        }
    }
}
