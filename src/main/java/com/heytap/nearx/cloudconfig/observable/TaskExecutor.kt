/*
 * Chooses the thread where stream values are delivered. The main-thread instance hands work to a
 * Handler bound to the main Looper. The IO instance hands work to a shared pool of five threads.
 * getDispatcher returns the Dispatcher that matches the instance, and Observable's subscribeOn and
 * observeOn use it to post each value.
 */
package com.heytap.nearx.cloudconfig.observable

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class TaskExecutor private constructor(private val onMain: Boolean = false) {

    companion object SchedulerFactory {
        /**
         * A single pool serves both IO dispatchers and the static execute, so all IO work shares
         * five threads.
         */
        private var ioExecutor = Executors.newFixedThreadPool(5)
        private val ioScheduler: TaskExecutor = TaskExecutor()
        private val mainScheduler: TaskExecutor = TaskExecutor(true)

        @JvmStatic
        fun getIoScheduler(): TaskExecutor = ioScheduler

        fun execute(task: Runnable) = ioExecutor.execute(task)
    }

    /**
     * Created on first use, so the main Handler is only built once a main-thread dispatch is
     * requested.
     */
    private val mainDispatcher by lazy { MainThreadScheduler() }

    fun getDispatcher(): Dispatcher {
        return when (onMain) {
            true -> mainDispatcher
            else -> {
                // A new wrapper is made on each call, but every wrapper submits to the same shared
                // pool.
                ioExecutor.let { ExecutorScheduler(it) }
            }
        }
    }

    internal class MainThreadScheduler : Dispatcher {
        private val handler: Handler = Handler(Looper.getMainLooper())
        override fun execute(action: Runnable) {
            // Already on the main thread: runs synchronously, before execute returns, instead of
            // being queued.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run()
            } else {
                // Off the main thread, the action is queued to run later on the main Looper.
                handler.post { action.run() }
            }
        }
    }

    class ExecutorScheduler(private val executor: Executor) : Dispatcher {
        override fun execute(action: Runnable) {
            executor.execute(action)
        }
    }

    interface Dispatcher {
        fun execute(action: Runnable)
    }
}
