package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException

/** The QUIC-only part of a call's statistics; the served client has no QUIC. */
class CallStatTracker(private val statHelper: HttpStatHelper) : EventListener() {

    /**
     * Calls without a stored CallStat are skipped. Only a QUIC call records the error here and is
     * ended as failed.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        val stat = CallAttributes.getCallStat(call) ?: return
        if (stat.commonStat.protocol.equals("QUIC", ignoreCase = true)) {
            stat.quicStat.quicErrorMessage.add(ioe.toString())
            statHelper.callQuicEnd(stat, false)
        }
    }
}
