// Stand-in for the database library's table annotation (com.heytap.baselib.database).
package com.heytap.baselib.database.annotation

/** Names the table an entity class is stored in. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class DbEntity(val tableName: String)
