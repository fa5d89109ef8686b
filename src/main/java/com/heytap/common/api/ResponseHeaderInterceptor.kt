package com.heytap.common.api

/** Reads the headers of a response from [url] through [headerGet] (name -> value or null). */
interface ResponseHeaderInterceptor {
    fun handleResponseHeader(url: String, headerGet: (String) -> String?)
}
