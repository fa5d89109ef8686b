package com.heytap.common

import android.util.Log

/** The network core's log: to android.util.Log and to the optional [sink] (level, tag, message). */
class Logger @JvmOverloads constructor(private val sink: ((String, String, String) -> Unit)? = null) {

    fun v(tag: String, msg: String, throwable: Throwable? = null) = write(Log.VERBOSE, tag, msg, throwable)

    fun d(tag: String, msg: String, throwable: Throwable? = null) = write(Log.DEBUG, tag, msg, throwable)

    fun i(tag: String, msg: String, throwable: Throwable? = null) = write(Log.INFO, tag, msg, throwable)

    fun w(tag: String, msg: String, throwable: Throwable? = null) = write(Log.WARN, tag, msg, throwable)

    fun e(tag: String, msg: String, throwable: Throwable? = null) = write(Log.ERROR, tag, msg, throwable)

    fun logD(tag: String, msg: String) = d(tag, msg)

    fun log(tag: String, msg: String) = i(tag, msg)

    /**
     * Arguments follow throwable, so pass null before them, e.g. debug(tag, "n=%d", null, 3) logs
     * "n=3".
     */
    fun debug(tag: String, format: String, throwable: Throwable? = null, vararg obj: Any) =
        d(tag, format(format, obj), throwable)

    fun info(tag: String, format: String, throwable: Throwable? = null, vararg obj: Any) =
        i(tag, format(format, obj), throwable)

    fun warn(tag: String, format: String, throwable: Throwable? = null, vararg obj: Any) =
        w(tag, format(format, obj), throwable)

    fun error(tag: String, format: String, throwable: Throwable? = null, vararg obj: Any) =
        e(tag, format(format, obj), throwable)

    private fun format(format: String, obj: Array<out Any>): String =
        if (obj.isEmpty()) format else try {
            String.format(format, *obj)
        } catch (e: Exception) {
            format
        }

    private fun write(level: Int, tag: String, msg: String, throwable: Throwable?) {
        // The stack trace is part of the text, so the sink receives it too.
        val text = if (throwable == null) msg else msg + '\n' + Log.getStackTraceString(throwable)
        Log.println(level, tag, text)
        // LEVELS is indexed from VERBOSE (2), e.g. WARN (5) minus 2 gives index 3, "W"; only the
        // five levels above are ever passed.
        sink?.invoke(LEVELS[level - Log.VERBOSE], tag, text)
    }

    private companion object {
        val LEVELS = arrayOf("V", "D", "I", "W", "E")
    }
}
