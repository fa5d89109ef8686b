// Stand-in for the database library's column annotation (com.heytap.baselib.database).
package com.heytap.baselib.database.annotation

/**
 * Stores the field in column [dbColumnName]. The columns marked [isUnique] together form the
 * table's unique key, so a replacing insert replaces the row with the same key.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DbField(val dbColumnName: String, val isUnique: Boolean = false)
