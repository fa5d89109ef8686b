package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Serves the entities of one config and follows its changes. */
interface EntityProvider<T> {

    /**
     * Returns the matching entities; the list may be empty.
     */
    fun queryEntities(queryParams: QueryParams): List<T>

    /**
     * status is the config's new state code, and path is where its data now lives.
     */
    fun onConfigChanged(configId: String, status: Int, path: String)
}

/** A provider backed by a stored config (database, file or folder). */
interface ConfigProvider<T> : EntityProvider<T>
