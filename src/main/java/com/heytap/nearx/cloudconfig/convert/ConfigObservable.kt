/*
 * Runs a query for one config code by reading entities from an entity provider, created once per
 * observable, and passing the list to a ResultAdapter that shapes the returned value. For core
 * entities, a converter may first rewrite the query's condition maps in place and then map each
 * entity. A shared reference remembers the last QueryParams instance already rewritten, so its
 * maps are not converted twice. Any exception is logged, and the adapter then gets an empty list.
 * The companion factory returns the subscribing subclass when subscribed is true.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.ConverterMarker
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.util.concurrent.atomic.AtomicReference

open class ConfigObservable<ReturnT>(
    private val cloudConfig: CloudConfigCtrl,
    val configCode: String
) {
    val tag = "Observable[$configCode]"
    /**
     * Holds the last QueryParams whose maps were rewritten; it is compared with !==, so a
     * different but equal instance is rewritten again.
     */
    private val paramsApplied = AtomicReference<QueryParams?>(null)

    /**
     * Returns the converter unchanged when both condition maps are null or empty; otherwise it
     * first rewrites both maps, once per QueryParams instance.
     */
    private fun <T> resolveConverter(queryParams: QueryParams, clazz: Class<T>): Converter<T, Any>? {
        val converter = cloudConfig.entityConverter(clazz, queryParams.entityType(), queryParams.annotations())
        return if (queryParams.conditions().isNullOrEmpty() && queryParams.extraConditions().isNullOrEmpty()) {
            converter
        } else {
            // the query maps of each QueryParams are rewritten by the converter only once
            if (paramsApplied.get() !== queryParams) {
                applyParams(converter, queryParams.conditions())
                applyParams(converter, queryParams.extraConditions())
                // Set only after both rewrites have returned; if one throws, the next call tries
                // the rewrite again.
                paramsApplied.set(queryParams)
            }
            converter
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun applyParams(converter: Any?, params: MutableMap<String, String>?) {
        if (!params.isNullOrEmpty() && converter is ConverterMarker) {
            val converted = converter.convertParams(params) as Map<String, String>
            // Cleared first so that keys absent from the converted map do not survive.
            params.clear()
            params.putAll(converted)
        }
    }

    open fun <R> query(
        queryParams: QueryParams,
        adapter: ResultAdapter
    ): R? {
        return queryEntities(queryParams, adapter)
    }

    @Suppress("UNCHECKED_CAST")
    private val provider: EntityProvider<*> = cloudConfig.newEntityProvider(configCode, 0) as EntityProvider<Any>

    @Suppress("UNCHECKED_CAST")
    fun <R> queryEntities(
        queryParams: QueryParams,
        adapter: ResultAdapter
    ): R? {
        return try {
            val entities: List<Any?>? = when (provider) {
                is CoreEntityProvider -> {
                    val converter = resolveConverter(queryParams, CoreEntity::class.java)
                    // Null entities are dropped, and an entity the converter maps to null is kept
                    // unconverted.
                    provider.queryEntities(queryParams).filterNotNull().map {
                        when (converter) {
                            null -> it
                            else -> converter.convert(it) ?: it
                        }
                    }
                }
                is FileEntityProvider -> {
                    provider.queryEntities(queryParams)
                }
                is FileHandleProvider -> {
                    provider.queryEntities(queryParams)
                }
                else -> {
                    // An unrecognized provider yields an empty list; DEFAULT then substitutes the
                    // query's default value.
                    emptyList()
                }
            }
            cloudConfig.logger().i(
                "Query[$configCode]",
                "\n$queryParams, \nEntityProvider：${provider.javaClass.simpleName}, \nQueryResult：$entities"
            )

            adapter.query(queryParams, entities as List<ReturnT>)
        } catch (e: Exception) {

            cloudConfig.logger().e("Query[$configCode]", "query entities failed , reason is $e")
            // Errors are not rethrown; with DEFAULT the caller receives the default value instead.
            adapter.query(queryParams, emptyList<ReturnT>())
        }
    }

    companion object {
        fun <ReturnT> create(
            cloudConfig: CloudConfigCtrl,
            configCode: String,
            subscribed: Boolean
        ): ConfigObservable<ReturnT> {
            return when {
                subscribed -> SubscribedObservable<ReturnT>(
                    cloudConfig = cloudConfig,
                    configCode = configCode
                )
                else -> ConfigObservable<ReturnT>(cloudConfig, configCode)
            }
        }
    }
}
