package com.heytap.nearx.cloudconfig.api

/** Builds where a config of a given id, version and type is kept. */
interface PathProvider {

    fun buildConfigPath(configId: String, version: Int, dataType: Int, endfix: String = ""): String

    companion object {
        /**
         * Goes through the interface so the default empty endfix applies, including for Java
         * callers.
         */
        fun buildConfigPath(provider: PathProvider, configId: String, version: Int, dataType: Int): String =
            provider.buildConfigPath(configId, version, dataType)
    }
}
