package com.heytap.nearx.cloudconfig.api

import java.io.File

/** A service the controller hands out itself instead of building a proxy. */
interface DirectService

/** The file configs: providers report their files here, callers observe them by config id. */
interface IFileService : DirectService {

    /**
     * Providers attached here supply the files that observeFile hands on.
     */
    fun attachProvider(provider: EntityProvider<*>)

    /**
     * Callers observe by config id, not by provider; onFile receives that config's file.
     */
    fun observeFile(configId: String, onFile: (File) -> Unit)
}

/** The controller's config service: where the check-update requests go. */
interface ConfigService {
    fun checkUpdateUrl(): String
}

/** A config package bundled with the app. */
interface LocalConfig {
    fun bytes(): ByteArray
}

/** The result of an asynchronous config step. */
interface ConfigCallback<T> {
    fun onResult(result: T)
    /**
     * onError carries a message with the cause, while onLoadFailure carries only the throwable.
     */
    fun onError(msg: String, throwable: Throwable)
    fun onLoadFailure(t: Throwable)
}

/** The host the update requests go to. */
interface AreaHost {
    /**
     * Null when no host is known.
     */
    fun host(): String?
}
