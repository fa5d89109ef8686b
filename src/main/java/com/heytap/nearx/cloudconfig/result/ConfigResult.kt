package com.heytap.nearx.cloudconfig.result

/** A query result delivered as a stream. */
internal typealias ConfigResult<T> = com.heytap.nearx.cloudconfig.observable.Observable<T>
