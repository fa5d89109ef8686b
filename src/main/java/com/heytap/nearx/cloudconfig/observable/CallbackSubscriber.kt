/*
 * Adapts a value callback and an optional error callback into an Observer; after either fires, it
 * unsubscribes through the subscription passed to setDisposable, if one was set.
 */
package com.heytap.nearx.cloudconfig.observable

internal class CallbackSubscriber<T>(
    private val subscriber: (T) -> Unit,
    private val onErrorCallback: ((Throwable) -> Unit)?
) : Observer<T> {

    private var disposable: Subscription? = null
    fun setDisposable(disposable: Subscription) {
        this.disposable = disposable
    }

    fun onNext(t: T) {
        subscriber(t)
        disposable?.unsubscribe()
    }

    override fun invoke(t: T) = onNext(t)

    override fun onError(e: Throwable) {
        onErrorCallback?.invoke(e)
        disposable?.unsubscribe()
    }
}
