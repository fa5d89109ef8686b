package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.bean.ConfigDetail

/** Config state events; every method has a body, so listeners override what they need. */
interface StateListener {

    fun onConfigVersionChecking(configId: String) {}

    fun onConfigNewVersion(version: Int, configId: String, configVersion: Int) {}

    fun onConfigLoading(version: Int, configId: String, step: Int) {}

    fun onCacheConfigLoaded(configList: MutableList<ConfigDetail>) {}

    fun onHardCodeLoaded(configList: List<ConfigDetail>) {}

    fun onConfigUpdated(version: Int, configId: String, configVersion: Int, path: String) {}

    fun onConfigBuild(configIdList: MutableList<String>) {}

    fun onConfigLoadFailed(version: Int, configId: String, step: Int, error: Throwable?) {}

    fun addStateListener(stateListener: StateListener) {}

    fun onNetworkChanged(networkType: String) {}

    fun attachStateListener(stateListener: StateListener) {}

    fun onNetworkTypeChanged(networkType: String) {}

    fun onConfigsCached(configIdList: List<ConfigDetail>) {}

    fun onConfigsRequested(configIdList: List<String>) {}

    fun onConfigsUpdated(configIdList: List<ConfigDetail>) {}

    fun onConfigChanged(configId: String) {}

    fun onConfigVersionChecked(i: Int, configId: String, version: Int) {}

    fun onConfigLoaded(i: Int, configId: String, version: Int, path: String) {}

    // the updater's events

    fun onStartCheck(configId: String) = onConfigVersionChecking(configId)

    /**
     * The type is passed as onConfigNewVersion's version argument, since both name the config
     * type.
     */
    fun onStartDownload(type: Int, configId: String, version: Int) = onConfigNewVersion(type, configId, version)

    /**
     * code arrives as the step argument of onConfigLoadFailed.
     */
    fun onError(type: Int, configId: String, code: Int, error: Throwable) = onConfigLoadFailed(type, configId, code, error)

    /**
     * Removals report through onConfigUpdated, so listeners overriding only that method also see
     * them.
     */
    fun onConfigRemoved(type: Int, configId: String, version: Int, path: String) = onConfigUpdated(type, configId, version, path)

    /**
     * Unlike the other defaults, this one logs a warning instead of doing nothing.
     */
    fun onHostEmpty(networkType: String) {
        android.util.Log.w("StateListener", "no config host, network: $networkType")
    }
}
