package com.heytap.nearx.cloudconfig.api

/** Tells which config (code, and the number registered with it) a service interface reads. */
interface ConfigParser {

    fun getServiceConfig(service: Class<*>): Pair<String, Int>

    object Default {
        // One shared instance: get() always returns this same object.
        private val parser = object : ConfigParser {
            // Every service gets the same answer: an empty code with -1.
            override fun getServiceConfig(service: Class<*>): Pair<String, Int> = "" to -1
        }

        fun get(): ConfigParser = parser
    }
}
