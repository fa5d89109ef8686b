package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/** One query of a service method call: its types and its equality and "like" conditions. */
class QueryParams(
    private val configCode: String,
    private val types: List<Type>,
    private val annotations: Array<Annotation>? = null,
    private val defaultValue: Any? = null,
    var tag: Any? = null
) {
    /**
     * ConcurrentHashMap rejects null keys and values.
     */
    private val equalsMap: MutableMap<String, String> = ConcurrentHashMap()
    private val likeMap: MutableMap<String, String> = ConcurrentHashMap()
    private val customParams: MutableMap<String, Any?> = ConcurrentHashMap()

    val params: Map<String, Any?>
        get() = customParams

    val equalsQuery: Map<String, String>?
        get() = equalsMap

    val likeQuery: Map<String, String>?
        get() = likeMap

    fun configCode(): String = configCode

    fun putCustomParam(key: String, value: Any?) {
        // the map takes no null values: a null value removes the key
        if (value == null) customParams.remove(key) else customParams[key] = value
    }

    /**
     * Returns the live equals map, not a copy, so puts here change the query.
     */
    fun queryMap(): MutableMap<String, String> = equalsMap

    /**
     * The same map as queryMap(); it is never null despite the nullable type.
     */
    fun conditions(): MutableMap<String, String>? = equalsMap

    fun extraConditions(): MutableMap<String, String>? = likeMap

    fun annotations(): Array<Annotation>? = annotations

    fun defaultValue(): Any? = defaultValue

    /**
     * types needs at least three entries: index 1 is the return type and index 2 the entity type.
     * Fewer entries throw IndexOutOfBoundsException.
     */
    fun returnType(): Type = types[1]

    fun entityType(): Type = types[2]

    override fun toString(): String =
        "QueryParams(configCode=$configCode, types=$types, equals=$equalsMap, like=$likeMap, params=$customParams)"
}
