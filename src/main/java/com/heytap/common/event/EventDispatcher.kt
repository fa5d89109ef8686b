package com.heytap.common.event

import com.heytap.common.NetworkEvent
import com.heytap.common.call.CallEventListener
import java.util.concurrent.CopyOnWriteArrayList

/** Hands each call event, with its arguments, to every registered listener in order. */
class EventDispatcher {
    /**
     * Copy-on-write lets listeners register while a dispatch is iterating.
     */
    private val listeners = CopyOnWriteArrayList<CallEventListener>()

    fun register(listener: CallEventListener) {
        // Registering the same listener twice has no effect.
        listeners.addIfAbsent(listener)
    }

    fun dispatch(event: NetworkEvent, call: CallInfo, vararg args: Any) {
        listeners.forEach { it.onEvent(event, call, *args) }
    }
}
