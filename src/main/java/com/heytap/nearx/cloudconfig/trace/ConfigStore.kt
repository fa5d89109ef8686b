package com.heytap.nearx.cloudconfig.trace

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigDetail
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.storage.ConfigIdLookup
import com.heytap.nearx.cloudconfig.storage.DirConfig
import java.util.concurrent.CopyOnWriteArrayList

/** The second front end's view of the config traces, kept by the controller's dispatcher. */
class ConfigStore(
    private val lookup: ConfigIdLookup,
    private val dirConfig: DirConfig,
    private val logger: Logger
) {
    private val waiting = CopyOnWriteArrayList<String>()

    /**
     * The trace lives in the dispatcher and is looked up by id on every call.
     */
    fun trace(configId: String): ConfigTrace = dirConfig.dispatcher[configId]

    fun onFailure(type: Int, configId: String, code: Int, e: Throwable) {
        dirConfig.dispatcher.onConfigLoadFailed(type, configId, code, e)
    }

    fun addConfigIds(ids: List<String>) {
        // addAllAbsent keeps each id only once, even when it is added again.
        waiting.addAllAbsent(ids)
        dirConfig.dispatcher.onConfigBuild(ids.toMutableList())
    }

    fun onLocalConfigsLoaded(list: List<ConfigData>) = loaded(list)

    fun onConfigsChecked(list: List<ConfigData>) = loaded(list)

    private fun loaded(list: List<ConfigData>) {
        // An empty list skips both the log and the dispatch.
        if (list.isEmpty()) return
        logger.d("ConfigStore", "configs loaded: $list")
        // Loaded ids leave the waiting list. Their type and version go to the dispatcher as
        // ConfigDetail.
        waiting.removeAll(list.map { it.configId() }.toSet())
        dirConfig.dispatcher.onCacheConfigLoaded(list.map { ConfigDetail(it.configId(), it.type(), it.version()) }.toMutableList())
    }

    /**
     * Returns a copy, so callers can iterate while ids are added or removed.
     */
    fun waitingConfigs(): List<String> = waiting.toList()
}
