package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl

/** The setting that points at the config server's check-update URL. */
interface ConfigUrlProvider {

    /**
     * Returns the full check-update URL the requests are sent to.
     */
    fun getConfigUrl(): String

    fun onAttach(cloudConfig: CloudConfigCtrl)
}
