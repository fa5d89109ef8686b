// Stand-in for the database library's configuration (com.heytap.baselib.database).
package com.heytap.baselib.database

/** The database file name (under the app's database dir), its version and its entity classes. */
class DbConfig(val dbName: String, val dbVersion: Int, val entityClasses: Array<Class<*>>)
