package com.heytap.httpdns.env

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.api.DeviceInfo
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** What the HTTP DNS parts share: context, logger, preferences, device info and the executor. */
class DeviceResource(
    private val context: Context,
    private val logger: Logger,
    private val spConfig: SharedPreferences,
    private val deviceInfo: DeviceInfo,
    private val executor: ExecutorService
) {
    fun context(): Context = context

    fun logger(): Logger = logger

    fun spConfig(): SharedPreferences = spConfig

    fun deviceInfo(): DeviceInfo = deviceInfo

    /**
     * ioExecutor and executor hand out the same executor, so work sent to either one shares its
     * threads.
     */
    fun ioExecutor(): Executor = executor

    fun executor(): Executor = executor
}
