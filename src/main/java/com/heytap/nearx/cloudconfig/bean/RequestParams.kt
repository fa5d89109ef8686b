package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.handler.ParameterHandler
import com.heytap.nearx.cloudconfig.util.StringHasher
import java.lang.reflect.Method

typealias MethodParams = RequestParams

/** What a service method declares: the config it reads and its parameter handlers. */
class RequestParams private constructor(
    private val configCode: String,
    private val handlers: Array<ParameterHandler<Any?>?>
) {
    fun configCode(): String = configCode

    fun paramsHandlers(): Array<ParameterHandler<Any?>?>? = handlers

    companion object {
        /**
         * Resolves the config code and one handler per parameter. Throws through methodError when
         * the declaring interface has no config code registered.
         */
        fun <T> create(ctrl: CloudConfigCtrl, method: Method): RequestParams {
            val configCode = ctrl.proxyManager.getServiceConfig(method.declaringClass).first
            if (configCode.isEmpty()) {
                throw StringHasher.methodError(method, null, "no config code registered for %s", method.declaringClass.name)
            }
            val types = method.genericParameterTypes
            val annotations = method.parameterAnnotations
            // Each parameter takes the first annotation that yields a handler. A parameter with
            // none gets a null slot, so array indices still match argument positions.
            val handlers = Array(types.size) { i ->
                annotations[i].asSequence().mapNotNull {
                    ctrl.proxyManager.getParameterHandler<Any?>(method, i, types[i], annotations[i], it)
                }.firstOrNull()
            }
            return RequestParams(configCode, handlers)
        }
    }
}
