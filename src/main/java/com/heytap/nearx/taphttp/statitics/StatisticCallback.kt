package com.heytap.nearx.taphttp.statitics

import android.content.Context

/** Receives the network statistics: one event per finished call and per HTTP DNS request. */
interface StatisticCallback {
    /**
     * The map's keys are the field names HttpStatHelper builds. The context may be null.
     */
    fun recordCustomEvent(context: Context?, appCode: Int, category: String, eventId: String, map: Map<String, String>)
}
