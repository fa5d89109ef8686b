// Stand-in for the database library's query parameters (com.heytap.baselib.database.param).
package com.heytap.baselib.database.param

/** The parts of a SELECT, as SQLiteDatabase.query takes them. */
class QueryParam(
    val distinct: Boolean = false,
    val columns: Array<String>? = null,
    val selection: String? = null,
    val selectionArgs: Array<String>? = null,
    val groupBy: String? = null,
    val having: String? = null,
    val orderBy: String? = null,
    val limit: String? = null
)
