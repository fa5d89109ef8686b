/*
 * Retry policy that stores the controller given to init, logs a warning through its logger on each
 * failed request, and reports a fixed timeout.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

/**
 * 默认的请求策略实现
 */
internal class DefaultRetryPolicy : RetryPolicy {
    var ctrl: CloudConfigCtrl? = null

    /**
     *释放操作
     */
    override fun release() {

    }

    /**
     * 初始化
     */
    override fun init(
        cloudConfigCtrl: CloudConfigCtrl,
        context: Context,
        map: Map<String, String>
    ) {
        this.ctrl = cloudConfigCtrl
    }

    override fun onRequestFailed(tag: String) {
        // Before init, ctrl is null and the warning is skipped.
        ctrl?.getLogger()?.warn("DefaultRetryPolicyTAG", "request failed.....default policy catch")
    }

    /**
     *超时时间是30s
     */
    override fun getRetryTimeout(): Long {
        return 30000
    }
}
