/*
 * Turns the entity list from a query into the caller's return value. DEFAULT uses the list, or the
 * query's default value when the list is null or empty. It returns the whole list when the
 * declared return type is List, and otherwise only the first element.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.bean.QueryParams

interface ResultAdapter {

    fun <ResultT, ReturnT> query(queryParams: QueryParams, entities: List<ResultT>?): ReturnT?

    companion object {
        val DEFAULT: ResultAdapter = object :
            ResultAdapter {

            // Wraps a non-list value in a one-element list; null stays null.
            private fun Any?.toList(): List<*>? {
                if (this == null) return null
                return if (this is List<*>) this else listOf(this)
            }

            @Suppress("UNCHECKED_CAST")
            override fun <ResultT, ReturnT> query(
                queryParams: QueryParams,
                entities: List<ResultT>?
            ): ReturnT? {
                // falls back to the default value when nothing was found
                val result: List<*>? = if (entities.isNullOrEmpty()) {
                    queryParams.defaultValue().toList()
                } else {
                    entities
                }
                // For example, entities [a, b] with a non-List return type give a, while an empty
                // list with default d gives d.
                val value: Any? = if (List::class.java == queryParams.returnType()) {
                    result
                } else {
                    result?.firstOrNull()
                }
                return value as ReturnT?
            }
        }
    }
}
