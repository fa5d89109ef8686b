package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.MethodParams
import java.lang.reflect.Type

/** Runs one service method call: builds the query from the method's params and arguments. */
interface EntityAdapter<In, Out> : CallAdapter<In, Out> {

    /**
     * configId may be null, and args are the call's arguments in parameter order. The result may
     * be null.
     */
    fun adapt(configId: String?, methodParams: MethodParams, args: Array<Any?>): Out?

    interface Factory {
        // Returns null when this factory does not handle returnType.
        fun create(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): EntityAdapter<*, *>?
    }
}
