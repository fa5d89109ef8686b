/*
 * Keeps one process-wide manager, created on the first init call. Constructing it registers a
 * crash catcher that reports only crashes whose stack trace touches cloudconfig classes, and tags
 * each report with the version passed to init.
 */
package com.heytap.nearx.cloudconfig.manager

import android.content.Context
import com.heytap.nearx.crash.CrashCatcher
import com.heytap.nearx.crash.CrashFilter
import com.heytap.nearx.visulization_assist.KvProperties

class CloudConfigManager private constructor(val context: Context, val version: String) {
    companion object {

        @Volatile
        var instance: CloudConfigManager? = null

        /**
         * Double-checked locking: the volatile field lets the unlocked check see a published
         * instance, and the locked recheck stops two racing callers from both constructing one.
         * Later calls keep the first context and version.
         */
        fun init(context: Context, version: String) {
            if (instance == null) {
                synchronized(CloudConfigManager::class) {
                    if (instance == null) {
                        instance = CloudConfigManager(context, version)
                    }
                }
            }
        }
    }

    init {
        // 只捕获堆栈中包含 cloudconfig 类的崩溃
        CrashCatcher.create(context, 20246)
            .setFilter(object : CrashFilter {
                override fun filter(thread: Thread?, throwable: Throwable?): Boolean {
                    throwable?.let {
                        for (ste in it.stackTrace) {
                            val className = ste.className
                            // One matching frame is enough to accept the crash; a null throwable
                            // or no match returns false.
                            if (className.contains("cloudconfig")) {

                                return true
                            }
                        }
                    }
                    return false
                }

                override fun getKvProperties(): KvProperties? {
                    return null
                }

                override fun getModuleVersion(): String {
                    return version
                }
            })
    }

}
