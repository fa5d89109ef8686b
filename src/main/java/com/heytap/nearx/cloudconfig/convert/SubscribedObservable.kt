/*
 * Turns a config query into a stream that re-runs the query whenever the config's state calls for
 * an event. query registers this object as an observer of the config trace and returns
 * stateSource, subscribed on the IO scheduler and mapped through queryEntities. Each dispatch of
 * the config code therefore queries again. On subscribe it fires at once if a settled result
 * already exists; otherwise invoke fires later as states change. Disposing the stream removes the
 * observer.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.ConfigStates
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.ErrorHandler
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.OnSubscribe
import com.heytap.nearx.cloudconfig.observable.TaskExecutor
import java.util.concurrent.atomic.AtomicBoolean

class SubscribedObservable<ReturnT>(
    private val cloudConfig: CloudConfigCtrl,
    configCode: String
) : ConfigObservable<ReturnT>(cloudConfig, configCode), ErrorHandler, (Int) -> Unit {

    /**
     * Set by every fireEvent and never cleared; once true, invoke fires only for updated or
     * changed states.
     */
    private val firstEventFired = AtomicBoolean(false)
    private val configEntity = cloudConfig.configTrace(configCode)

    private val stateSource: Observable<String> = Observable.create(object : OnSubscribe<String> {
        override fun subscribe(subscriber: (String) -> Unit) {
            val currentState = configEntity.state()
            when {
                // When already initialized, fires only for a loaded or failed state and otherwise
                // stays silent.
                cloudConfig.isInitialized() -> {
                    when {
                        ConfigStates.isLoaded(currentState) || ConfigStates.isFailed(currentState) -> {
                            fireEvent("onConfigSubscribed, fireEvent user localResult ${configEntity.describe()}")
                        }
                    }
                }
                // When not initialized, only an updated or failed network result fires.
                ConfigStates.isUpdated(currentState) || ConfigStates.isFailed(currentState) -> {
                    fireEvent("onConfigSubscribed, fireEvent with netResult $currentState")
                }
                else -> {
                    cloudConfig.logger().v(tag, "onConfigSubscribed, wait for Init ...")
                }
            }
        }
    }) {
        // Runs on dispose, so this object stops receiving state callbacks.
        configEntity.removeObserver(this)
        cloudConfig.logger().v(tag, "onDisposed, unregister current observable ... ")
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R> query(queryParams: QueryParams, adapter: ResultAdapter): R? {
        // Adds this object as an observer on every call to query.
        configEntity.addObserver(this)
        return stateSource.subscribeOn(TaskExecutor.getIoScheduler())
            .map {
                // A null result sends an error through the stream and maps that event to null.
                queryEntities<R>(queryParams, adapter) ?: run {
                    onError(IllegalStateException("未匹配到符合条件的数据"))
                    null
                }
            } as R
    }

    /**
     * Checks run in order: an updated or changed state always fires. Before initialization or
     * after a first event, nothing more fires. A first load fires only while hasLoadedOnce is
     * false, and a failure fires otherwise.
     */
    override fun invoke(stateType: Int) {
        when {
            ConfigStates.isUpdated(stateType) || configEntity.isStateChanged(stateType) -> {
                fireEvent("onConfigChanged, fireEvent with state: ${configEntity.describe()}...")
            }
            !cloudConfig.isInitialized() || firstEventFired.get() -> {
                cloudConfig.logger().v(tag, "onConfigStateChanged,  needn't fireEvent, state: ${configEntity.describe()}")
            }
            ConfigStates.isLoaded(stateType) && cloudConfig.hasLoadedOnce().not() -> {
                fireEvent("onConfigLoaded, fireEvent for first time, state: ${configEntity.describe()}")
            }
            ConfigStates.isFailed(stateType) -> {
                fireEvent("onConfigFailed, fireEvent for first time, state: ${configEntity.describe(true)}")
            }
            else -> {
                cloudConfig.logger().v(tag, "onConfigStateChanged,  need not fireEvent, state: ${configEntity.describe()}")
            }
        }
    }

    private fun fireEvent(msg: String) {
        // The dispatched config code serves only as a trigger; the map step re-queries regardless
        // of its value.
        stateSource.dispatch(configCode) // 触发事件
        firstEventFired.set(true)
        cloudConfig.logger().v(tag, msg)
    }

    override fun onError(e: Throwable) {
        stateSource.dispatchError(e)
    }

}
