/*
 * Supplies the config URL given at construction; attaching to a CloudConfigCtrl does nothing.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.ConfigUrlProvider

class ConfigUrl(
    private val configUrl: String
) : ConfigUrlProvider {

    override fun getConfigUrl() = configUrl

    override fun onAttach(cloudConfig: CloudConfigCtrl) {
    }
}
