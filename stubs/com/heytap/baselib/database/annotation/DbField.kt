// Stand-in for the database library's column annotation (com.heytap.baselib.database).
package com.heytap.baselib.database.annotation

/** Stores the field in column [dbColumnName]; the [isUnique] columns form the unique key. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DbField(val dbColumnName: String, val isUnique: Boolean = false)
