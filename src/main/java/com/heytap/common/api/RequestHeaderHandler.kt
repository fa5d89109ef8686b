package com.heytap.common.api

/** Gives the extra headers of a request to [url]. */
interface RequestHeaderHandler {
    /**
     * The result is non-null; no extra headers means an empty map.
     */
    fun handleRequestHeader(url: String): Map<String, String>
}
