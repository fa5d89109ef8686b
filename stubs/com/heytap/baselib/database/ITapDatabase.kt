// Stand-in for the database library's write interface (com.heytap.baselib.database).
package com.heytap.baselib.database

import android.content.ContentValues

/** Writes entity rows; the table is the one of the entity class. */
interface ITapDatabase {
    /** Inserts each entity; gives the new row ids. */
    fun insert(list: List<Any>, type: InsertType): Array<Long>?

    /** Deletes the rows matching [where] ("" deletes all); gives the count. */
    fun delete(where: String, clazz: Class<*>): Int

    /** Sets [values] on the rows matching [where]; gives the count. */
    fun update(values: ContentValues, where: String, clazz: Class<*>): Int

    enum class InsertType {
        TYPE_INSERT_REPLACE_ON_CONFLICT
    }
}
