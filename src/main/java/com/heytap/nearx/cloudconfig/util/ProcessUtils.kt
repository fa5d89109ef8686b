/*
 * Finds the current process name. It first matches this pid among ActivityManager's running
 * processes, then falls back to reading /proc/<pid>/cmdline, keeping that result only if it
 * contains the package name. Any exception yields null.
 */
package com.heytap.nearx.cloudconfig.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

object ProcessUtils {
    fun getProcessName(context: Context): String? {
        try {
            val am =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningApps = am.runningAppProcesses
            if (runningApps != null) {
                val mypid = Process.myPid()
                for (procInfo in runningApps) {
                    if (procInfo.pid == mypid) {
                        // A matching entry with a null or empty name falls through to the cmdline
                        // read.
                        if (procInfo.processName != null && !procInfo.processName.isEmpty()) {
                            return procInfo.processName
                        }
                    }
                }
            }
            val name = readCmdline(Process.myPid())
            // Example: for package "com.app", a cmdline of "com.app:push" is returned, while an
            // empty read gives null.
            return if (name.isNullOrEmpty() || !name.contains(context.packageName)) {
                null
            } else name

        } catch (ignore: Exception) {
        }

        return null
    }

    private fun readCmdline(pid: Int): String? {
        var bufferedReader: BufferedReader? = null
        var processName: String? = null
        try {
            bufferedReader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            var line: String? = bufferedReader.readLine()

            // Trims characters at or below space from both ends, such as the NUL bytes cmdline
            // ends with. The first phase moves startIndex to the first printable character, then
            // endIndex walks back from the end.
            if (!line.isNullOrEmpty()) {
                var startIndex = 0
                val last = line.length - 1
                var endIndex = last
                var isStart = false

                while (startIndex <= endIndex) {
                    val toCompare = if (!isStart) startIndex else endIndex
                    val compare = line[toCompare].toInt() <= ' '.toInt()
                    if (!isStart) {

                        if (!compare) {
                            isStart = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!compare) {
                            break
                        }
                        endIndex--
                    }
                }

                // Example: [NUL, ' ', 'a', 'p', 'p', NUL] gives startIndex 2 and endIndex 4, so
                // the result is "app". An all-blank line ends with startIndex one past endIndex
                // and becomes empty.
                line = line.subSequence(startIndex, endIndex + 1).toString()
            }
            processName = line
        } catch (ignore: Exception) {
        } finally {
            try {
                // In finally, the reader is closed even when reading throws; a failure to close is
                // ignored.
                bufferedReader?.close()
            } catch (ignore: IOException) {
            }

        }

        return processName
    }
}
