package com.heytap.httpdns.cache

import java.util.concurrent.ConcurrentHashMap

/** An in-memory cache of lists by key; a missing key gives an empty list. */
class MemoryCache<T> {
    private val map = ConcurrentHashMap<String, List<T>>()

    /**
     * To callers, a missing key and a stored empty list look the same.
     */
    fun get(key: String): List<T> = map[key] ?: emptyList()

    fun put(key: String, value: List<T>) {
        // Replaces the whole list for the key; entries are never merged.
        map[key] = value
    }

    fun remove(key: String) {
        map.remove(key)
    }
}

/** Where a manager keeps its cached entries. */
class CacheStore<T> {
    private val memory = MemoryCache<T>()

    fun memoryCache(): MemoryCache<T> = memory
}
