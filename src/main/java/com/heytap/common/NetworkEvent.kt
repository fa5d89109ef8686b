package com.heytap.common

/** The events of one network call, handed to the CallEventListeners by EventDispatcher. */
enum class NetworkEvent {
    /**
     * Only calls and connections have a FAILED event; the other phases have just START and END.
     */
    CALL_START, CALL_END, CALL_FAILED,
    DNS_START, DNS_END,
    CONNECTION_START, CONNECTION_END, CONNECTION_FAILED, CONNECTION_ACQUIRED, CONNECTION_RELEASED,
    SECURE_CONNECT_START, SECURE_CONNECT_END,
    REQUEST_HEADER_START, REQUEST_HEADER_END, REQUEST_BODY_START, REQUEST_BODY_END,
    RESPONSE_HEADER_START, RESPONSE_HEADER_END, RESPONSE_BODY_START, RESPONSE_BODY_END
}

/** Listeners receive the dispatched [NetworkEvent]s as they are. */
typealias CallEvent = NetworkEvent
