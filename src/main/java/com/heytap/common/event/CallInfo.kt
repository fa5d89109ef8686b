package com.heytap.common.event

import com.heytap.common.call.Call

/** The call an event is dispatched for. */
interface CallInfo : Call
