package com.heytap.common.api

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

/** The device as the network layer reports it: carrier, model, OS and the app id. */
open class DeviceInfo(private val context: Context, private val appId: String) {

    /**
     * Looked up once on first use, and null if the service is not a TelephonyManager.
     */
    private val telephony: TelephonyManager? by lazy {
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    /** The SIM operator code (MCC+MNC), "" without a SIM. */
    open fun carrier(): String = try {
        // Any exception from the telephony service also gives "".
        telephony?.simOperator ?: ""
    } catch (e: Exception) {
        ""
    }

    open fun appId(): String = appId

    /**
     * Build fields are read as platform types, so null is turned into "".
     */
    open fun deviceModel(): String = Build.MODEL ?: ""

    open fun osVersion(): String = Build.VERSION.RELEASE ?: ""

    open fun romVersion(): String = Build.DISPLAY ?: ""
}
