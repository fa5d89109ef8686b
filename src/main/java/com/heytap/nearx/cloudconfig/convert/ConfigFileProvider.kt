/*
 * Exposes one config as a single File at the trace's configPath and sends (configId, file) to at
 * most one listener. Path and state are read from the shared ConfigTrace on each call, so a path
 * changed elsewhere is picked up. setFileListener notifies at once when the config is already
 * usable or ready; after that, only onConfigChanged notifies.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File

 class ConfigFileProvider(private val configTrace: ConfigTrace) : ConfigProvider<File> {

    private var fileListener: ((String, File) -> Unit)? = null

    private val configId: String

    private var file: File

    init {
        configId = configTrace.configId
        file = File(configTrace.configPath)
    }

    private fun notifyFileListener() {
        this.fileListener?.invoke(configId, file)
    }

    override fun queryEntities(queryParams: QueryParams): List<File> {
        // A relative configPath never equals the absolute path, so in that case the File is
        // rebuilt on every call.
        if(file.absolutePath != configTrace.configPath){
            file = File(configTrace.configPath)
        }
        return listOf(file)
    }

    fun setFileListener(fileListener: (String, File) -> Unit) {
        // Registering the same function again does nothing and sends no repeat notification.
        if (this.fileListener != fileListener) {
            this.fileListener = fileListener
            if (ConfigStatus.isUsable(configTrace.state) || ConfigStatus.isReady(configTrace.state)) {
                this.notifyFileListener()
            }
        }
    }

    override fun onConfigChanged(configId: String, status: Int, configName: String) {
        val file = File(configTrace.configPath)
        when {
            // A negative status with the file gone still replaces the held File and notifies, so
            // the listener can receive a path that does not exist; another configId, or a
            // non-negative status with no file, returns without notifying.
            status < 0 && !file.exists() && configTrace.configId == configId -> {
                this.file =  File(configTrace.configPath)
            }
            configTrace.configId == configId && file.exists() -> {
                this.file = file
            }
            else -> {
                return
            }
        }
        notifyFileListener()
    }
}
