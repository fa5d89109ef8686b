/*
 * Wraps an entity adapter together with the request parameters built for one proxied method, so
 * that each call to that method is handed to the adapter. The companion's create first asks
 * CloudConfigCtrl for an adapter matching the method's generic return type and annotations, then
 * builds the instance. invoke later passes the env and a copy of the call arguments to
 * adapter.adapt.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.bean.RequestParams
import com.heytap.nearx.cloudconfig.util.StringHasher
import java.io.IOException
import java.lang.reflect.Method

/**
 * 实体适配器保存的地方
 */
class AdaptedServiceMethod<ResultT, ReturnT>(
    private val adapter: EntityAdapter<ResultT, ReturnT>,
    private val params: RequestParams
) : ServiceMethod<ReturnT>() {

    @Throws(IOException::class)
    override fun invoke(env: String?, args: Array<Any>): ReturnT? {

        // The arguments are spread into a new Array<Any?> because adapt takes nullable elements;
        // adapt itself may return null.
        return adapter.adapt(env, params, arrayOf<Any?>(*args))
    }


    companion object {

        @Suppress("UNCHECKED_CAST")
        private fun <ResultT, ReturnT> createAdapter(
            cloudConfigCtrl: CloudConfigCtrl,
            method: Method
        ): EntityAdapter<ResultT, ReturnT> {
            return try {
                // The cast is unchecked, so the generic types are erased and a mismatch in them
                // does not fail at this point.
                cloudConfigCtrl.entityAdapter(
                    method.genericReturnType,
                    method.annotations
                ) as EntityAdapter<ResultT, ReturnT>
            } catch (e: RuntimeException) {
                // A RuntimeException from the lookup is replaced by whatever methodError builds
                // from the method, the cause e and the formatted return type.
                throw StringHasher.methodError(
                    method, e,
                    "Unable to just call adapter for %s", method.genericReturnType
                )
            }
        }


        fun <ResultT, ReturnT> create(
            cloudConfigCtrl: CloudConfigCtrl,
            method: Method,
            params: RequestParams
        ): AdaptedServiceMethod<ResultT, ReturnT> {
            val adapter =
                createAdapter<ResultT, ReturnT>(cloudConfigCtrl, method)
            return AdaptedServiceMethod(adapter, params)
        }
    }
}
