/*
 * Joins ErrorObserver with a plain value function, so subscribers are invoked directly.
 */
package com.heytap.nearx.cloudconfig.observable

internal interface Observer<T> : ErrorObserver, (T) -> Unit
