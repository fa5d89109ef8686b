package com.heytap.nearx.cloudconfig.observable

/** Ends one subscription. */
interface Subscription {
    fun unsubscribe()
}

/** Receives the errors of a stream. */
interface ErrorObserver {
    fun onError(e: Throwable)
}

/**
 * This is an alias only; ErrorHandler and ErrorObserver are one type.
 */
typealias ErrorHandler = ErrorObserver
