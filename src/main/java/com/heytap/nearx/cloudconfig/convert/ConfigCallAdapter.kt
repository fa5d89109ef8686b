/*
 * Turns a call on a config interface method into a query. It builds QueryParams from the config
 * code, the declared return type, the entity type and a derived response type. Each parameter
 * handler then fills the query from the call arguments, and a ConfigObservable runs it with this
 * adapter as the result adapter. The companion factory decides how types are read: a plain return
 * type is its own entity, while Observable<Foo> is unwrapped to Foo and marked as wrapped.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.getParameterUpperBound
import com.heytap.nearx.cloudconfig.util.getRawType
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

internal open class ConfigCallAdapter<T, R>(
        val cloudConfig: CloudConfigCtrl,
        private val returnType: Type,
        private val entityType: Type,
        private val wrapped: Boolean
) : EntityAdapter<T, R>, ResultAdapter {

    /**
     * Delegates unchanged to the default result adapter; because adapt passes this object as the
     * adapter, overriding this method changes how query results become the method's return value.
     */
    override fun <ResultT, ReturnT> query(queryParams: QueryParams, list: List<ResultT>?): ReturnT? {
        return ResultAdapter.DEFAULT.query(queryParams, list)
    }

    @Throws(IOException::class)
    override fun adapt(configId: String?, methodParams: MethodParams, args: Array<Any?>): R? {
        // An explicit config id takes priority; the method's configured code is used only when
        // none is given.
        val requestConfigId = configId ?: methodParams.configCode()
        val query = QueryParams(requestConfigId, types = listOf(returnType, entityType, getResponseType()))
        var index = 0
        // Each non-null handler takes the next argument in order and writes into the same query
        // object, so the handler order must match the argument order.
        methodParams.paramsHandlers()?.let {
            for (handler in it) handler?.apply {
                val arg = args[index++]
                this.handle(query, arg)
            }
        }
        query.putCustomParam("config_code", query.configCode())
        return ConfigObservable.create<R>(cloudConfig, requestConfigId, wrapped).query(query, this)
    }

    /**
     * For list entities, the element type is read from the return type: an unwrapped List<Foo>
     * gives Foo, and a wrapped Observable<List<Foo>> first takes List<Foo>, then gives Foo. Any
     * other entity type is returned as it is.
     */
    open fun getResponseType(): Type {
        return if (entityType == MutableList::class.java) {
            val instanceType = getParameterUpperBound(0, returnType as ParameterizedType)
            val itemType = if (wrapped) {
                getParameterUpperBound(0, instanceType as ParameterizedType)
            } else {
                instanceType
            }
            getRawType(itemType)
        } else {
            entityType
        }
    }

    companion object {

        private val FACTORY: EntityAdapter.Factory =
                object : EntityAdapter.Factory {

                    override fun create(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): EntityAdapter<*, *>? {
                        val entityType = getRawType(returnType)
                        // A non-Observable return type is its own entity; for example, List<Foo>
                        // gives entity List with wrapped set to false.
                        return if (entityType != Observable::class.java) ConfigCallAdapter<Any, Any>(cloudConfig, returnType, entityType, false)
                        else {

                            // A raw Observable has no type argument to unwrap, so the factory
                            // fails when it creates the adapter, not at query time.
                            if (returnType !is ParameterizedType) {
                                throw IllegalStateException(
                                        "Observable return type must be parameterized"
                                                + " as Observable<Foo> or Observable<? extends Foo>"
                                )
                            }
                            ConfigCallAdapter<Any, Any>(
                                    cloudConfig,
                                    returnType,
                                    entityType = getRawType(getParameterUpperBound(0, returnType)),
                                    wrapped = true
                            )
                        }
                    }
                }

        fun getFactory() = FACTORY
    }
}
