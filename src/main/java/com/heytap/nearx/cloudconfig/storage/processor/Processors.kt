package com.heytap.nearx.cloudconfig.storage.processor

import com.heytap.nearx.cloudconfig.storage.DirConfig
import com.heytap.nearx.cloudconfig.storage.task.unzipTo
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Copies a checked package's payload to where the store keeps configs of its type. */
abstract class PackageProcessor(private val dirConfig: DirConfig, protected val result: CheckResult, private val type: Int) {

    /**
     * The type comes from the subclass: 1 for database, 2 for file, 3 for zip. Throws when
     * configData is null. Parent folders are created first.
     */
    protected fun target(): File {
        val data = result.configData()!!
        return File(dirConfig.store.buildConfigPath(data.configId(), data.version(), type)).also { it.parentFile?.mkdirs() }
    }

    abstract fun process()
}

class DatabaseProcessor(dirConfig: DirConfig, result: CheckResult, extra: Any?) : PackageProcessor(dirConfig, result, 1) {
    override fun process() = target().writeBytes(result.payload)
}

class FileProcessor(dirConfig: DirConfig, result: CheckResult, extra: Any?) : PackageProcessor(dirConfig, result, 2) {
    override fun process() = target().writeBytes(result.payload)
}

class ZipFileProcessor(dirConfig: DirConfig, result: CheckResult, extra: Any?) : PackageProcessor(dirConfig, result, 3) {
    /**
     * Here the target path is used as a directory for the zip's entries.
     */
    override fun process() = unzipTo(result.payload.inputStream(), target())
}

/** Which config ids have a check in flight. */
class ConfigRequestTracker private constructor() {

    private val requesting = ConcurrentHashMap.newKeySet<String>()

    /**
     * A snapshot that may change as soon as it returns.
     */
    fun isRequesting(configId: String): Boolean = requesting.contains(configId)

    /** Marks [configId] requesting; false when it already was. */
    fun start(configId: String): Boolean = requesting.add(configId)

    fun finish(configId: String) {
        requesting.remove(configId)
    }

    companion object {
        /**
         * One tracker per process, shared by every check.
         */
        private val instance = ConfigRequestTracker()

        fun getInstance(): ConfigRequestTracker = instance
    }
}
