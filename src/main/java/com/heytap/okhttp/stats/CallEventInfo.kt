package com.heytap.okhttp.stats

import com.heytap.common.event.CallInfo
import com.heytap.nearx.okhttp3.Call

/** A fork call as the network core's call events carry it. */
class CallEventInfo(val call: Call) : CallInfo
