// Stand-in for the crash SDK (com.heytap.nearx.crash): installs an uncaught-exception handler that
// records the crashes its filter accepts (in memory and in a file under filesDir), then chains the
// previous handler.
package com.heytap.nearx.crash

import android.content.Context
import com.heytap.nearx.visulization_assist.KvProperties
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface CrashFilter {
    fun filter(thread: Thread?, throwable: Throwable?): Boolean
    fun getKvProperties(): KvProperties?
    fun getModuleVersion(): String
}

class CrashCatcher private constructor(private val context: Context, private val appId: Int) {

    private var filter: CrashFilter? = null

    fun setFilter(filter: CrashFilter): CrashCatcher = apply { this.filter = filter }

    private fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (!onCrash(thread, throwable)) previous?.uncaughtException(thread, throwable)
        }
    }

    /** Records [throwable] when the filter accepts it; true when it was recorded. */
    private fun onCrash(thread: Thread?, throwable: Throwable?): Boolean {
        val f = filter ?: return false
        if (throwable == null || !f.filter(thread, throwable)) return false
        val record = "appId=$appId moduleVersion=${f.getModuleVersion()}\n${throwable.stackTraceToString()}"
        recorded.add(record)
        File(context.filesDir, "crash_$appId.log").appendText(record + "\n")
        return true
    }

    companion object {
        /** The crashes recorded so far (appId, module version and stack). */
        @JvmStatic
        val recorded: MutableList<String> = CopyOnWriteArrayList()

        @JvmStatic
        fun create(context: Context, appId: Int): CrashCatcher = CrashCatcher(context, appId).also { it.install() }
    }
}
