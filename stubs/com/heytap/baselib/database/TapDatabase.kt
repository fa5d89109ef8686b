// Stand-in for the database library's TapDatabase (com.heytap.baselib.database): entity tables
// over Android's SQLite, one table per entity class, columns from @DbField fields.
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.baselib.database.annotation.DbEntity
import com.heytap.baselib.database.annotation.DbField
import com.heytap.baselib.database.param.QueryParam
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class TapDatabase(context: Context, private val config: DbConfig) : ITapDatabase {

    private val helper = object : SQLiteOpenHelper(context, config.dbName, null, config.dbVersion) {
        override fun onCreate(db: SQLiteDatabase) = createTables(db)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = createTables(db)

        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = createTables(db)
    }

    /** Set while a transaction runs, so the callback's writes use its connection. */
    private val transactionDb = ThreadLocal<SQLiteDatabase?>()

    private fun createTables(db: SQLiteDatabase) {
        config.entityClasses.distinct().forEach { clazz ->
            val fields = columnFields(clazz)
            if (fields.isEmpty()) return@forEach
            val columns = fields.joinToString(", ") { "${columnName(it)} ${columnType(it.type)}" }
            val unique = fields.filter { it.getAnnotation(DbField::class.java).isUnique }.map { columnName(it) }
            val uniqueClause = if (unique.isEmpty()) "" else ", UNIQUE(${unique.joinToString(", ")})"
            db.execSQL("CREATE TABLE IF NOT EXISTS ${tableName(clazz)} (_id INTEGER PRIMARY KEY AUTOINCREMENT, $columns$uniqueClause)")
        }
    }

    private fun writable(): SQLiteDatabase = transactionDb.get() ?: helper.writableDatabase

    /** Runs [callback] in one transaction, committed only when it returns true. */
    fun doTransaction(callback: IDbTransactionCallback) {
        val db = helper.writableDatabase
        db.beginTransaction()
        transactionDb.set(db)
        try {
            if (callback.onTransaction(this)) {
                db.setTransactionSuccessful()
            }
        } finally {
            transactionDb.set(null)
            db.endTransaction()
        }
    }

    override fun insert(list: List<Any>, type: ITapDatabase.InsertType): Array<Long>? {
        val db = writable()
        return list.map { entity ->
            val values = ContentValues()
            columnFields(entity.javaClass).forEach { putValue(values, columnName(it), it.get(entity)) }
            db.insertWithOnConflict(tableName(entity.javaClass), null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }.toTypedArray()
    }

    override fun delete(where: String, clazz: Class<*>): Int =
        writable().delete(tableName(clazz), where.ifEmpty { null }, null)

    override fun update(values: ContentValues, where: String, clazz: Class<*>): Int =
        writable().update(tableName(clazz), values, where.ifEmpty { null }, null)

    fun <T> query(param: QueryParam, clazz: Class<T>): List<T>? {
        val fields = columnFields(clazz)
        select(param, clazz).use { cursor ->
            val result = mutableListOf<T>()
            while (cursor.moveToNext()) {
                val ctor = clazz.getDeclaredConstructor().apply { isAccessible = true }
                val entity = ctor.newInstance()
                fields.forEach { field ->
                    val index = cursor.getColumnIndex(columnName(field))
                    if (index >= 0) field.set(entity, readValue(cursor, index, field.type))
                }
                result.add(entity)
            }
            return result
        }
    }

    fun queryContent(param: QueryParam, clazz: Class<*>): List<ContentValues>? {
        select(param, clazz).use { cursor ->
            val result = mutableListOf<ContentValues>()
            while (cursor.moveToNext()) {
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, values)
                result.add(values)
            }
            return result
        }
    }

    fun close() {
        helper.close()
    }

    private fun select(param: QueryParam, clazz: Class<*>): Cursor =
        (transactionDb.get() ?: helper.readableDatabase).query(
            param.distinct, tableName(clazz), param.columns, param.selection, param.selectionArgs,
            param.groupBy, param.having, param.orderBy, param.limit
        )

    private companion object {
        fun tableName(clazz: Class<*>): String =
            clazz.getAnnotation(DbEntity::class.java)?.tableName ?: clazz.simpleName

        fun columnFields(clazz: Class<*>): List<Field> =
            clazz.declaredFields.filter {
                it.isAnnotationPresent(DbField::class.java) && !Modifier.isStatic(it.modifiers)
            }.onEach { it.isAccessible = true }

        fun columnName(field: Field): String = field.getAnnotation(DbField::class.java).dbColumnName

        fun columnType(type: Class<*>): String = when (type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType,
            Long::class.javaPrimitiveType, Long::class.javaObjectType,
            Short::class.javaPrimitiveType, Short::class.javaObjectType,
            Byte::class.javaPrimitiveType, Byte::class.javaObjectType,
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> "INTEGER"
            Float::class.javaPrimitiveType, Float::class.javaObjectType,
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> "REAL"
            ByteArray::class.java -> "BLOB"
            else -> "TEXT"
        }

        fun putValue(values: ContentValues, key: String, value: Any?) {
            when (value) {
                null -> values.putNull(key)
                is Int -> values.put(key, value)
                is Long -> values.put(key, value)
                is Short -> values.put(key, value)
                is Byte -> values.put(key, value)
                is Boolean -> values.put(key, if (value) 1 else 0)
                is Float -> values.put(key, value)
                is Double -> values.put(key, value)
                is ByteArray -> values.put(key, value)
                else -> values.put(key, value.toString())
            }
        }

        fun readValue(cursor: Cursor, index: Int, type: Class<*>): Any? {
            if (cursor.isNull(index)) return if (type.isPrimitive) zeroOf(type) else null
            return when (type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> cursor.getInt(index)
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(index)
                Short::class.javaPrimitiveType, Short::class.javaObjectType -> cursor.getShort(index)
                Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> cursor.getInt(index).toByte()
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> cursor.getInt(index) != 0
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> cursor.getFloat(index)
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> cursor.getDouble(index)
                ByteArray::class.java -> cursor.getBlob(index)
                else -> cursor.getString(index)
            }
        }

        fun zeroOf(type: Class<*>): Any = when (type) {
            Boolean::class.javaPrimitiveType -> false
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            Double::class.javaPrimitiveType -> 0.0
            Short::class.javaPrimitiveType -> 0.toShort()
            Byte::class.javaPrimitiveType -> 0.toByte()
            else -> 0
        }
    }
}
