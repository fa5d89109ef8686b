package com.heytap.common.call

import com.heytap.common.CallEvent

/** Hears the events of every call, registered through HeyCenter.registerEvent. */
interface CallEventListener {
    /**
     * args are passed on exactly as the dispatcher received them.
     */
    fun onEvent(event: CallEvent, call: Call, vararg args: Any?)
}
