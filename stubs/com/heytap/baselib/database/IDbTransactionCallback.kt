// Stand-in for the database library's transaction callback (com.heytap.baselib.database).
package com.heytap.baselib.database

/** Runs inside a transaction; returning true commits it. */
interface IDbTransactionCallback {
    fun onTransaction(db: ITapDatabase): Boolean
}
