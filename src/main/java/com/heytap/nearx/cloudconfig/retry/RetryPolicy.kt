package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

/** When and how often update requests are retried. */
interface RetryPolicy {

    fun init(cloudConfigCtrl: CloudConfigCtrl, context: Context, map: Map<String, String>)

    fun release()

    fun onRequestFailed(tag: String)

    fun getRetryTimeout(): Long

    /**
     * Optional hooks; the default bodies do nothing.
     */
    fun recordCheckTime(time: String) {}

    /**
     * Unless overridden, this equals getRetryTimeout().
     */
    fun retryTime(): Long = getRetryTimeout()

    fun reset() {}
}
