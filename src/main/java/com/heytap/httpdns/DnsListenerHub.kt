/*
 * Fans each DNS resolution event out to registered listeners: the hub itself implements the
 * listener interface and forwards every onResolved or onHostsChanged call to each listener whose
 * weak reference is still live.
 */
package com.heytap.httpdns

import com.heytap.common.api.DnsResultListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 缓存所有域名解析结果的监听器
 */
object DnsListenerHub : DnsResultListener {
    /**
     * Copy-on-write lets listeners be added while a dispatch loop iterates, without
     * concurrent-modification errors.
     */
    private val listeners: MutableList<WeakReference<DnsResultListener>> =
        CopyOnWriteArrayList<WeakReference<DnsResultListener>>()

    fun addListener(listener: DnsResultListener) {
        this.listeners.add(WeakReference<DnsResultListener>(listener))
    }

    override fun onResolved(host: String, ips: List<String>) {
        for (ref in this.listeners) {
            val listener: DnsResultListener? = ref.get()
            listener?.onResolved(host, ips)
        }
    }

    override fun onHostsChanged(hosts: List<String>) {
        for (ref in this.listeners) {
            val listener: DnsResultListener? = ref.get()
            listener?.onHostsChanged(hosts)
        }
    }
}
