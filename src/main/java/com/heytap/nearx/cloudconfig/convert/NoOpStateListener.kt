/*
 * Gives each listener callback it overrides an empty body, so an instance ignores these state
 * events. Because the class is open, a subclass can override only the callbacks it needs.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.api.StateListener
import com.heytap.nearx.cloudconfig.bean.ConfigDetail

internal open class NoOpStateListener : StateListener {

    /**
     * An attached listener is neither stored nor forwarded.
     */
    override fun attachStateListener(stateListener: StateListener) {
    }

    override fun onNetworkTypeChanged(networkType: String) {
    }

    override fun onConfigsCached(configIdList: List<ConfigDetail>) {
    }

    override fun onConfigsRequested(configIdList: List<String>) {
    }

    override fun onConfigsUpdated(configIdList: List<ConfigDetail>) {
    }

    override fun onConfigChanged(configId: String) {
    }

    override fun onConfigLoading(i: Int, configId: String, version: Int) {
    }

    override fun onConfigVersionChecked(i: Int, configId: String, version: Int) {
    }

    override fun onConfigLoadFailed(i: Int, configId: String, version: Int, throwable: Throwable?) {
    }

    override fun onConfigLoaded(i: Int, configId: String, version: Int, path: String) {
    }
}
