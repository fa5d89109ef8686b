package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Connection

/** A connection over QUIC, which also knows its round-trip time. */
interface QuicConnection : Connection {
    /**
     * The round-trip time, as a Long, the type CallAttributes keeps per call.
     */
    fun rtt(): Long
}
