package com.heytap.nearx.cloudconfig.task

import com.heytap.nearx.cloudconfig.CloudConfigController
import com.heytap.nearx.cloudconfig.trace.ConfigStore

/** Fetches one config the second front end found newer, through the controller's updater. */
class CloudConfigTask private constructor(
    private val configId: String,
    private val configType: Int,
    private val version: Int,
    private val controller: CloudConfigController,
    private val configStore: ConfigStore,
    private val log: (String) -> Unit
) : Runnable {

    /**
     * Runs on the caller's thread. The fetch goes through controller.checkUpdate for this id
     * alone.
     */
    override fun run() {
        log("fetch config $configId (type $configType) version $version")
        configStore.trace(configId).version = configType
        controller.checkUpdate(listOf(configId))
    }

    companion object {
        fun create(
            productType: Int,
            productId: String,
            configId: String,
            configType: Int,
            version: Int,
            channelId: String,
            extraConditions: Map<String, String>,
            controller: CloudConfigController,
            configStore: ConfigStore,
            log: (String) -> Unit
        ): CloudConfigTask = CloudConfigTask(configId, configType, version, controller, configStore, log)
    }
}
