package com.heytap.common.call

/** A network call as the call-event listeners see it. */
interface Call
