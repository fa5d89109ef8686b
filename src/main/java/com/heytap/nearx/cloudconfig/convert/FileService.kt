/*
 * Keeps the latest file for each config id and lets callers observe it. attachProvider installs
 * the same listener on FileHandleProvider and FileEntityProvider; when a file differs from the
 * stored one, the listener stores it and dispatches it to that config's observable. observeFile
 * lazily creates one Observable per config id, and each new subscription immediately replays the
 * stored file if one exists. As a result, an observer that registers after a file arrives still
 * receives it.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.IFileService
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.OnSubscribe
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileService(
    private val cloudConfig: CloudConfigCtrl,
    private val logger: Logger
) : IFileService {

    /**
     * Latest file per config id, replaced only when a new file is not equal to the stored one.
     */
    private val files = ConcurrentHashMap<String, File>()

    private val observers = ConcurrentHashMap<String, Observable<File>>()

    private fun log(o: Any, tag: String = "FileService") {
        logger.d(tag, o.toString())
    }

    override fun observeFile(configId: String, onFile: (File) -> Unit) {
        observers.getOrPut(configId) {
            Observable.create(object : OnSubscribe<File> {
                override fun subscribe(subscriber: (File) -> Unit) {
                    // Replays the current file to each new subscriber; nothing is replayed until a
                    // provider has reported one.
                    files[configId]?.let(subscriber)
                }
            })
        }.subscribe(onFile)
    }

    override fun attachProvider(provider: EntityProvider<*>) {
        if (provider is FileHandleProvider) {
            provider.setFileListener { configId, file ->
                val preFile = files[configId]
                // A missing entry counts as different, so the first file always notifies; an equal
                // file is ignored.
                if (preFile != file) {
                    files[configId] = file
                    // notify only the observers registered for this config
                    observers.filter { it.key == configId }.forEach { it.value.dispatch(file) }
                    log("on File configChanged: $configId -> $file ..")
                }
            }
        }
        if (provider is FileEntityProvider) {
            provider.setFileListener { configId, file ->
                val preFile = files[configId]
                if (preFile != file) {
                    files[configId] = file
                    observers.filter { it.key == configId }.forEach { it.value.dispatch(file) }
                    log("on File configChanged: $configId -> $file ..")
                }
            }
        }
    }
}
