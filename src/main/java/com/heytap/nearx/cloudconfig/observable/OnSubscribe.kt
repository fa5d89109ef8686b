/*
 * Hook that Observable runs on every subscription to attach the value callback.
 */
package com.heytap.nearx.cloudconfig.observable

internal interface OnSubscribe<T> {
    fun subscribe(subscriber: (T) -> Unit)
}
