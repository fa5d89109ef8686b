/*
 * Turns a config folder at the trace's configPath into a ConfigManifest list. queryEntities first
 * asks addStatusEntry for an entry built from the trace's errorType and returns it without
 * touching the disk. Otherwise it parses the folder's TapManifest file and pairs each listed
 * resource with a sibling file whose name contains the resource name. A missing folder or manifest
 * yields a default ConfigManifest. The listener works as in ConfigFileProvider: setFileListener
 * may notify at once, and onConfigChanged notifies when the id matches and the path exists,
 * whatever the status.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.bean.ConfigItem2
import com.heytap.nearx.cloudconfig.bean.ConfigManifest
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

 class ConfigManifestProvider(private val configTrace: ConfigTrace) : ConfigProvider<ConfigManifest> {

    private var fileListener: ((String, File) -> Unit)? = null

    private val configId: String

    private var file: File

    init {
        configId = configTrace.configId
        file = File(configTrace.configPath)
    }
    private fun notifyFileListener() {
        this.fileListener?.invoke(this.configId, this.file)
    }


    override fun queryEntities(queryParams: QueryParams): List<ConfigManifest> {
        val manifestList = CopyOnWriteArrayList<ConfigManifest>()
        val fileMap = ConcurrentHashMap<String,String>()
        val configItems = CopyOnWriteArrayList<ConfigItem2>()
        addStatusEntry(manifestList)
        // A status entry is returned instead of scanning the folder
        if(manifestList.isNotEmpty()){
            return manifestList
        }
        if (!this.file.exists() || !this.file.isDirectory) {
            return listOf(ConfigManifest())
        }
        // listFiles returns null on an I/O error, which leaves manifestList empty and leads to the
        // default manifest below.
        this.file.listFiles()?.forEach { file->
            if(file.name == "TapManifest"){
                val manifestBytes = if (file.canRead()) file.readBytes() else ByteArray(0)
                if (manifestBytes.isNotEmpty()) {
                    val tempManifest = ConfigManifest.parse(manifestBytes)
                    manifestList.add(tempManifest)
                }
            }else{
                // Every other entry, subfolders included, is indexed by name for resource
                // matching.
                fileMap[file.name] = file.absolutePath
            }
        }
        // A folder without a readable, non-empty manifest yields a default manifest too.
        if (manifestList.isEmpty()) {
            return listOf(ConfigManifest())
        }
        manifestList[0].resources.forEach { resource ->
            val matchedFiles = mutableMapOf<String,String>()
            fileMap.forEach { fEntry->
                if(fEntry.key.contains(resource.name!!)){
                    matchedFiles[fEntry.key] = fEntry.value
                }
            }
            // A resource with no matching file keeps a null file.
            val configFile = matchedFiles.values.firstOrNull()
            // When several files match, the first in the ConcurrentHashMap's iteration order wins,
            // which is not sorted by name.
            configItems.add(resource.copy(file = configFile))
        }
        // Only the first parsed manifest is rewritten, marked successful with resultCode 0 and the
        // matched resources.
        manifestList[0] = manifestList[0].copy(isSuccess = true,resources = configItems,resultCode = 0)
        return manifestList
    }

    fun setFileListener(fileListener: (String, File) -> Unit) {
        if (this.fileListener != fileListener) {
            this.fileListener = fileListener
            if (ConfigStatus.isUsable(configTrace.state) || ConfigStatus.isReady(configTrace.state)) {
                this.notifyFileListener()
            }
        }
    }

    override fun onConfigChanged(configId: String, status: Int, moduleName: String) {
        val file = File(configTrace.configPath)
        if (configTrace.configId == configId && file.exists()) {
            this.file = file
            this.notifyFileListener()
        }
    }


    private fun addStatusEntry(manifests:MutableList<ConfigManifest>){
        // errorType -8 and -1 pass the trace's configVersion with a final 1, -3 passes -2 with 1,
        // and -2 passes -3 with 2; any other errorType adds nothing, so queryEntities goes on to
        // read the folder.
        when(configTrace.errorType){
            -8-> manifests.add(ConfigManifest(configId, configTrace.configVersion, emptyList(), null, false, 1))
            -3-> manifests.add(ConfigManifest(configId, -2, emptyList(), null, false, 1))
            -2-> manifests.add(ConfigManifest(configId, -3, emptyList(), null, false, 2))
            -1-> manifests.add(ConfigManifest(configId, configTrace.configVersion, emptyList(), null, false, 1))
        }
    }
}
