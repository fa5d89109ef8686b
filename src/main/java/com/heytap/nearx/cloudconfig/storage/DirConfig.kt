package com.heytap.nearx.cloudconfig.storage

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.convert.ConfigStateDispatcher

/** The controller's local store as the second front end sees it. */
class DirConfig(ctrl: CloudConfigCtrl) {

    /**
     * Holds the controller's own store and dispatcher, so changes made through either side show on
     * both.
     */
    internal val store: LocalConfigStore = ctrl.store

    internal val dispatcher: ConfigStateDispatcher = ctrl.dispatcher

    /**
     * This is the store's product version, not the version of any single config.
     */
    fun version(): Int = store.getProductVersion()

    fun configVersion(configId: String): Int = store.getConfigVersion(configId)

    fun checkoutConfigs(): List<ConfigData> =
        store.getLocalConfigs().map { ConfigData(it.configId, it.version, it.configVersion) }
}
