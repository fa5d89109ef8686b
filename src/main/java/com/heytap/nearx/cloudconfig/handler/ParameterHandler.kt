package com.heytap.nearx.cloudconfig.handler

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Puts one service method argument into the query. */
abstract class ParameterHandler<T> {
    /**
     * value is the raw argument, and is null when null was passed.
     */
    abstract fun handle(params: QueryParams, value: T?)
}
