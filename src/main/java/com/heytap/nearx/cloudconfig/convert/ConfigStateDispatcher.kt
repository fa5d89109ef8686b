/*
 * Keeps one ConfigTrace per config id and passes each StateListener event on to the registered
 * listeners, sending some events to the ConfigCallback as well. Each handler first gets or creates
 * the trace for the id. It then updates the trace's version, step, path and state fields and
 * notifies the listeners in registration order. Ids named in onConfigBuild go into preloadedIds,
 * which sets the preloaded flag on traces that already exist and on some traces created later.
 * Traces sit in a ConcurrentHashMap, while listeners and preloaded ids sit in copy-on-write lists.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.PathProvider
import com.heytap.nearx.cloudconfig.api.StateListener
import com.heytap.nearx.cloudconfig.bean.ConfigDetail
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.storage.ConfigCallback
import com.heytap.nearx.cloudconfig.storage.LocalConfigStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ConfigStateDispatcher(
    private val callback: ConfigCallback,
    private val dirConfig: LocalConfigStore,
    private val logger: Logger
) :
    StateListener {
    /**
     * Ids marked by onConfigBuild, kept in the order they were added; onConfigBuild also uses this
     * list as its lock.
     */
    private val preloadedIds = CopyOnWriteArrayList<String>()
    private val configTraces: ConcurrentHashMap<String, ConfigTrace> = ConcurrentHashMap()

    private val stateListeners: CopyOnWriteArrayList<StateListener> = CopyOnWriteArrayList()

    /**
     * Preloaded ids come first, then any traced ids not already listed; e.g. preloaded [a, b] with
     * traces {b, c} gives [a, b, c]. When there are no traces, the live preloadedIds list itself
     * is returned, not a copy.
     */
    val configIdList
        get() = if (configTraces.isNotEmpty()) {
            preloadedIds + configTraces.keys.filterNot { key -> preloadedIds.contains(key) }
        } else {
            preloadedIds
        }

    override fun onConfigVersionChecking(configId: String) {
        // putIfAbsent keeps the first trace when two threads create one for the same id.
        if (configTraces[configId] == null) {
            configTraces.putIfAbsent(configId, ConfigTrace(
                dirConfig,
                configId,
                hardcoded = false,
                preloaded = preloadedIds.contains(configId)
            ))
            logDebug("new Trace[$configId] is create when onConfigVersionChecking....")
        }
        // Reads the map again so the state change lands on whichever trace putIfAbsent kept.
        configTraces[configId]?.let {
            it.state = 10
        }

        // The listeners are iterated over a copy, so a listener added during dispatch is not
        // called for this event.
        stateListeners.toList().forEach { it.onConfigVersionChecking(configId) }
    }

    override fun onConfigNewVersion(version: Int, configId: String, configVersion: Int) {
        if (configTraces[configId] == null) {
            configTraces.putIfAbsent(configId, ConfigTrace(dirConfig, configId))
            logDebug("new Trace[$configId] is create when onConfigNewVersion....")
        }
        configTraces[configId]?.let {
            it.version = version
            it.state = 20
        }
        stateListeners.toList().forEach { it.onConfigNewVersion(version, configId, configVersion) }
        // The callback runs after every listener, and its arguments are ordered (configId,
        // version, configVersion).
        callback.onConfigNewVersion(configId, version, configVersion)
    }

    override fun onConfigLoading(version: Int, configId: String, step: Int) {
        if (configTraces[configId] == null) {
            configTraces.putIfAbsent(configId, ConfigTrace(dirConfig, configId))
            logDebug("new Trace[$configId] is create when onConfigLoading....")
        }
        configTraces[configId]?.let {
            it.step = step
            it.state = 40
        }
        stateListeners.toList().forEach { it.onConfigLoading(version, configId, step) }
    }

    /**
     * The version is written to the store for each entry first, so buildConfigPath below can use
     * the store's current state for that id.
     */
    override fun onCacheConfigLoaded(configList: MutableList<ConfigDetail>) {
        logDebug("onConfig cached .. $configList")
        configList.forEach {
            dirConfig.setConfigVersion(it.configId, it.configVersion)
            if (configTraces[it.configId] == null) {
                configTraces[it.configId] = ConfigTrace(
                    dirConfig,
                    it.configId,
                    it.version,
                    it.configVersion,
                    hardcoded = false,
                    preloaded = preloadedIds.contains(it.configId)
                )
                logDebug("new Trace[${it.configId}] is create when onCacheConfigLoaded....")
            } else {
                // The trace already exists here; the version fields and preloaded flag are
                // refreshed, and its hardcoded flag and step are left as they were.
                configTraces[it.configId]!!.let { trace ->
                    trace.version = it.version
                    trace.configVersion = it.configVersion
                    trace.preloaded = preloadedIds.contains(it.configId)
                }
            }
            // Every cached entry gets a path from the store and state 1, whether its trace is new
            // or reused.
            configTraces[it.configId]?.let { v ->
                v.path = dirConfig.buildConfigPath(it.configId, it.configVersion, it.version)
                v.state = 1
            }
        }
        stateListeners.toList().forEach {
            it.onCacheConfigLoaded(configList)
        }
    }

    /**
     * Only the version fields and the hardcoded/preloaded flags change here; unlike
     * onCacheConfigLoaded, nothing is written to the store and path and state are left unchanged.
     */
    override fun onHardCodeLoaded(configList: List<ConfigDetail>) {
        logDebug("on hardcoded Configs copied and preload.. $configList")
        configList.forEach {
            val trace = configTraces[it.configId]
            if (trace == null) {
                configTraces[it.configId] = ConfigTrace(
                    dirConfig,
                    it.configId,
                    it.version,
                    it.configVersion,
                    hardcoded = true,
                    preloaded = preloadedIds.contains(it.configId)
                )
                logDebug("new Trace[${it.configId}] is create when onHardCodeLoaded....")
            } else {
                trace.version = it.version
                trace.configVersion = it.configVersion
                trace.hardcoded = true
                trace.preloaded = preloadedIds.contains(it.configId)
            }
        }
        stateListeners.toList().forEach {
            it.onHardCodeLoaded(configList)
        }
    }

    override fun onConfigUpdated(version: Int, configId: String, configVersion: Int, path: String) {
        logDebug("onConfigUpdated .. [$configId, $version, $configVersion] -> $path")
        // An empty path leaves the stored version unchanged, but the trace still gets the empty
        // path below.
        if (path.isNotEmpty()) {
            dirConfig.setConfigVersion(configId, configVersion)
        }
        if (configTraces[configId] == null) {
            configTraces.putIfAbsent(configId, ConfigTrace(dirConfig, configId))
            logDebug("new Trace[$configId] is create when onConfigUpdated....")
        }
        configTraces[configId]?.let {
            it.version = version
            it.path = path
            it.configVersion = configVersion
            // Any positive configVersion gives state 101; zero or negative gives -8, e.g.
            // configVersion 0 → -8.
            it.state = if(configVersion > 0) 101 else -8
        }
        stateListeners.toList().forEach { listener ->
            listener.onConfigUpdated(version, configId, configVersion, path)
        }
        callback.onConfigUpdated(ConfigDetail(configId, version, configVersion))
    }

    /**
     * An empty list is ignored completely, so listeners are not notified.
     */
    override fun onConfigBuild(configIdList: MutableList<String>) {
        logDebug("onConfigBuild and preload.. $configIdList")
        if (configIdList.isNotEmpty()) {
            // The lock makes the filter and addAll one step, so an id can't be added twice by
            // concurrent calls; e.g. preloaded [a] with input [a, b] adds and flags only b, but
            // listeners still receive [a, b].
            synchronized(preloadedIds) {
                val finalList = configIdList.filterNot { preloadedIds.contains(it) }
                finalList.forEach { configTraces[it]?.preloaded = true }
                preloadedIds.addAll(finalList)
            }
            stateListeners.toList().forEach {
                it.onConfigBuild(configIdList)
            }
        }
    }

    override fun onConfigLoadFailed(version: Int, configId: String, step: Int, error: Throwable?) {
        logWarn("onConfig loading failed.. [$configId, $version] -> $step(message:$error)")
        // No trace is created for an unknown id; only an existing trace gets the step and state
        // 200.
        configTraces[configId]?.let {
            it.step = step
            it.state = 200
        }
        stateListeners.toList().forEach {
            it.onConfigLoadFailed(version, configId, step, error)
        }
        // A null error is replaced with an IllegalStateException that carries the step, so onError
        // always receives a Throwable.
        callback.onError(
            error ?: IllegalStateException("download failed, current step is $step")
        )
    }

    override fun addStateListener(stateListener: StateListener) {
        // A listener equal to one already registered is not added again.
        if (!stateListeners.contains(stateListener)) {
            stateListeners.add(stateListener)
        }
    }

    override fun onNetworkChanged(networkType: String) {
        stateListeners.toList().forEach {
            it.onNetworkChanged(networkType)
        }
    }

    /**
     * Always returns a trace and creates one on first use; if two callers race, both receive the
     * instance that putIfAbsent stored.
     */
    operator fun get(configCode: String): ConfigTrace {
        var traceObject = configTraces[configCode]
        if (traceObject == null) {
            traceObject = ConfigTrace(dirConfig, configCode)
            logDebug("new Trace[$configCode] is created.")
            val existsTrace = configTraces.putIfAbsent(configCode, traceObject)
            if (existsTrace != null) {
                traceObject = existsTrace
            }
        }
        return traceObject
    }

    private fun logDebug(message: String) {
        logger.debug("ConfigState", message)
    }

    private fun logWarn(message: String) {
        logger.warn("ConfigState", message)
    }
}
