/*
 * Forwards error, debug and info calls to the Logger most recently set; until setLogger is called,
 * every call is dropped.
 */
package com.heytap.nearx.cloudconfig.util

import com.heytap.common.Logger

object CloudLogger {
    private var logger: Logger? = null

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    fun error(tag: String, format: String, throwable: Throwable? = null, vararg obj: Any) {
        // The vararg array is spread with *, so the logger formats with each argument.
        logger?.error(tag, format, throwable, *obj)
    }

    fun debug(tag: String, format: String, throwable: Throwable? = null, vararg obj: Any) {
        logger?.debug(tag, format, throwable, *obj)
    }

    /**
     * Unlike error and debug, info has no default for throwable, so callers must pass it.
     */
    fun info(tag: String, format: String, throwable: Throwable?, vararg obj: Any) {
        logger?.info(tag, format, throwable, *obj)
    }
}
