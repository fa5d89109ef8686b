// Stand-in for the database library's write interface (com.heytap.baselib.database).
package com.heytap.baselib.database

import android.content.ContentValues

/** Writes entity rows; the table is the one of the entity class. */
interface ITapDatabase {
    fun insert(list: List<Any>, type: InsertType): Array<Long>?

    /** Deletes the rows matching [where] ("" deletes all); gives the count. */
    fun delete(where: String, clazz: Class<*>): Int

    fun update(values: ContentValues, where: String, clazz: Class<*>): Int

    enum class InsertType {
        TYPE_INSERT_REPLACE_ON_CONFLICT
    }
}
