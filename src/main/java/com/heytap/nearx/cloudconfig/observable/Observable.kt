/*
 * A small push-based stream. subscribeInternal adds an Observer to a shared list and then lets the
 * OnSubscribe source attach it; dispatch later fans values out to every registered subscriber, and
 * dispatchError fans out errors. subscribeOn, observeOn and map each build a new Observable whose
 * source subscribes to this one and forwards each value, either posted to a dispatcher or
 * transformed. Clearing or fully unsubscribing the derived Observable calls clearSubscribers here,
 * so teardown climbs the chain. The scheduler field is set once by observeOn and copied into
 * observables later made by map or subscribeOn.
 */
package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmOverloads

internal class Observable<T> private constructor(
    private val source: OnSubscribe<T>,
    private val onUnsubscribe: (() -> Unit)?
) {

    companion object Creator {
        @JvmOverloads
        fun <T> create(onSubscribe: OnSubscribe<T>, onUnsubscribe: (() -> Unit)? = null) =
            Observable(onSubscribe, onUnsubscribe)

        private fun <T> emitValue(subscriber: ((T) -> Unit)?, value: T) {
            // Null values are dropped, so a map transformer that returns null emits nothing
            // downstream.
            if (value == null) return
            subscriber?.invoke(value)
        }
    }

    /**
     * A copy-on-write list lets dispatch keep iterating while a callback unsubscribes itself
     * during delivery.
     */
    private val subscribers: MutableList<Observer<T>> = CopyOnWriteArrayList()

    private var scheduler: TaskExecutor? = null

    fun subscribeInternal(
        subscriber: Observer<T>,
        requestCancel: Boolean = false
    ): Subscription {

        // Subscribing the same Observer twice registers it once, but the source still attaches it
        // again below.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber)
        }

        try {
            source.subscribe(subscriber)
        } catch (e: Exception) {
            // A failing source is reported to every registered subscriber, not only the new one,
            // and a Subscription is still returned.
            dispatchError(e)
        }
        val subscription = object : Subscription {
            override fun unsubscribe() {
                synchronized(subscribers) {
                    if (subscribers.indexOf(subscriber) >= 0) {
                        subscribers.remove(subscriber)
                    }
                }
                // The check runs even when the subscriber was already removed, so repeated
                // unsubscribe calls on an empty list run onUnsubscribe again.
                if (subscribers.isEmpty()) {
                    onUnsubscribe?.invoke()
                }
            }
        }
        // A CallbackSubscriber disposes itself after its first callback; any other subscriber is dropped at once.
        if (requestCancel) {
            if (subscriber is CallbackSubscriber) {
                subscriber.setDisposable(subscription)
            } else {
                subscription.unsubscribe()
            }
        }
        return subscription
    }

    /**
     * No requestCancel is passed, so the CallbackSubscriber gets no disposable and stays
     * registered until its Subscription is unsubscribed or the list is cleared.
     */
    fun subscribe(
        subscriber: (T) -> Unit,
        onError: ((Throwable) -> Unit)?
    ): Subscription =
        subscribeInternal(
            CallbackSubscriber(
                subscriber,
                onError
            )
        )

    fun subscribe(subscriber: ((T) -> Unit)): Subscription =
        subscribeInternal(
            CallbackSubscriber(subscriber, null)
        )

    fun subscribeOn(scheduler: TaskExecutor): Observable<T> {
        val rs = create(
            onSubscribe = object : OnSubscribe<T> {
                override fun subscribe(subscriber: (T) -> Unit) {
                    this@Observable.subscribe(
                        subscriber = {
                            scheduler.getDispatcher().execute(Runnable {
                                // On the IO scheduler each value is a separate task on a
                                // five-thread pool, so consecutive values can run out of order.
                                emitValue(subscriber, it)
                            })
                        },
                        onError = {
                            if (subscriber is ErrorObserver) subscriber.onError(it)
                        }
                    )
                }
            },
            onUnsubscribe = { clearSubscribers() }
        )
        // The returned Observable from observeOn is discarded; the call only records the scheduler
        // on rs, so a later observeOn on rs fails its require.
        this.scheduler?.let {
            rs.observeOn(it)
        }
        return rs
    }

    fun observeOn(scheduler: TaskExecutor): Observable<T> {
        // An Observable accepts one observeOn; a second call throws IllegalArgumentException.
        require(this.scheduler == null) { "you already had set target scheduler for subscriber!!" }
        this.scheduler = scheduler
        return create(
            onSubscribe = object : OnSubscribe<T> {
                override fun subscribe(subscriber: (T) -> Unit) {
                    this@Observable.subscribe(
                        subscriber = {
                            this@Observable.scheduler!!
                                .getDispatcher()
                                .execute(Runnable {
                                    emitValue(subscriber, it)
                                })
                        },
                        onError = {
                            if (subscriber is ErrorObserver) subscriber.onError(it)
                        }
                    )
                }
            },
            onUnsubscribe = { clearSubscribers() })
    }

    fun <R> map(transformer: (T) -> R): Observable<R> {
        val rs = create(
            onSubscribe = object : OnSubscribe<R> {
                override fun subscribe(subscriber: (R) -> Unit) {
                    this@Observable.subscribe(
                        subscriber = {
                            emitValue(subscriber, transformer(it))
                        },
                        onError = {
                            if (subscriber is ErrorObserver) subscriber.onError(it)
                        }
                    )
                }
            },
            onUnsubscribe = { clearSubscribers() }
        )
        this.scheduler?.let {
            rs.observeOn(it)
        }
        return rs
    }

    /**
     * Always runs onUnsubscribe, even when the list was already empty.
     */
    fun clearSubscribers() {
        subscribers.clear()
        onUnsubscribe?.invoke()
    }

    fun dispatchError(e: Throwable) {
        subscribers.forEach {
            it.onError(e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(result: Any): Boolean {
        subscribers.forEach {
            emitValue(it, result as T)
        }
        return subscribers.isNotEmpty()
    }
}
