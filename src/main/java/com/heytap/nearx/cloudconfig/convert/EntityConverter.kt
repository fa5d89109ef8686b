/*
 * Turns CoreEntity records, whose values are strings in numbered columns data1 to data19, into a
 * requested output type, and turns queries the other way. If the target is String or one of the
 * listed primitive types, data1 alone is parsed. Any other target is built by reflection, and each
 * field tagged with FieldIndex is filled from its column. The companion factory makes a converter
 * only when the input type is CoreEntity; for any other input it uses the base factory.
 */
package com.heytap.nearx.cloudconfig.convert

import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.ConverterMarker
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.ConfigRetrofit
import com.heytap.nearx.cloudconfig.util.CloudLogger
import java.lang.annotation.Annotation
import java.lang.reflect.Field
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

class EntityConverter<T>(
    @JvmField val entityType: Type,
    @JvmField val annotations: Array<Annotation>,
    @JvmField val retrofit: ConfigRetrofit

) : Converter<CoreEntity, T>, ConverterMarker {

    companion object {
        val DEFAULT_FACTORY: Converter.DefaultFactory = object : Converter.DefaultFactory() {}
        val CONVERTER_FACTORY: Converter.Factory = object : Converter.Factory() {
            override fun <In, Out> createConverter(
                retrofit: ConfigRetrofit,
                inType: Type,
                outType: Type
            ): Converter<In, Out>? {
                // This is an equality test on the Type, so only the exact CoreEntity class
                // qualifies; the converter gets an empty annotation array.
                if (inType == CoreEntity::class.java) {
                    return EntityConverter<Out>(
                        outType,
                        emptyArray(),
                        retrofit
                    ) as Converter<In, Out>
                }
                return super.createConverter(retrofit, inType, outType)
            }
        }

    }



    /**
     * Each scalar branch reads only data1, and a failed parse gives null instead of throwing:
     * data1 "12a" with an Int target gives null. Boolean is true only for "true" in any case. The
     * classes tested are the primitive classes, so a boxed type such as java.lang.Integer goes to
     * createEntity.
     */
    override fun convert(value: CoreEntity): T? {
        when (entityType) {
            String::class.java -> {
                return value.data1 as T
            }

            Short::class.java -> {
                return value.data1.toShortOrNull() as T
            }

            Int::class.java -> {
                return value.data1.toIntOrNull() as T
            }

            Long::class.java -> {
                return value.data1.toLongOrNull() as T
            }

            Float::class.java -> {
                return value.data1.toFloatOrNull() as T
            }

            Double::class.java -> {
                return value.data1.toDoubleOrNull() as T
            }

            Boolean::class.java -> {
                return java.lang.Boolean.parseBoolean(value.data1) as T
            }
            else -> return createEntity(value)
        }
    }

    /**
     * Uses the same type table as convert, but for one field. An unlisted field type gives null,
     * so that field is left unset.
     */
    private fun parseValue(value: String, type: Type): Any? {
        return when (type) {
            String::class.java -> {
                value
            }
            Short::class.java -> {
                value.toShortOrNull()
            }
            Int::class.java -> {
                value.toIntOrNull()
            }
            Long::class.java -> {
                value.toLongOrNull()
            }
            Float::class.java -> {
                value.toFloatOrNull()
            }
            Double::class.java -> {
                value.toDoubleOrNull()
            }
            Boolean::class.java -> {
                java.lang.Boolean.parseBoolean(value)
            }
            else -> {
                null
            }
        }
    }

    private fun createEntity(entity: CoreEntity): T? {
        try {
            // A non-Class type such as a parameterized type fails this cast. So does a class whose
            // instance cannot be created with newInstance. Both are caught below and return null.
            val javaClass = entityType as Class<*>
            val newInstance = javaClass.newInstance() ?: return null
            // declaredFields lists only this class's own fields, so inherited fields are never
            // filled.
            val fields = javaClass.declaredFields
            for (field in fields) {
                val fieldIndex = field.getAnnotation(FieldIndex::class.java)
                if (fieldIndex?.index != null) {
                    // An index outside 1 to 19 gives null. Example: a field with index 3 and type
                    // Int, with data3 "7", receives 7.
                    val obj = when (fieldIndex.index) {
                        1 -> parseValue(entity.data1, field.type)
                        2 -> parseValue(entity.data2, field.type)
                        3 -> parseValue(entity.data3, field.type)
                        4 -> parseValue(entity.data4, field.type)
                        5 -> parseValue(entity.data5, field.type)
                        6 -> parseValue(entity.data6, field.type)
                        7 -> parseValue(entity.data7, field.type)
                        8 -> parseValue(entity.data8, field.type)
                        9 -> parseValue(entity.data9, field.type)
                        10 -> parseValue(entity.data10, field.type)
                        11 -> parseValue(entity.data11, field.type)
                        12 -> parseValue(entity.data12, field.type)
                        13 -> parseValue(entity.data13, field.type)
                        14 -> parseValue(entity.data14, field.type)
                        15 -> parseValue(entity.data15, field.type)
                        16 -> parseValue(entity.data16, field.type)
                        17 -> parseValue(entity.data17, field.type)
                        18 -> parseValue(entity.data18, field.type)
                        19 -> parseValue(entity.data19, field.type)
                        else -> null
                    }
                    // A null result skips the set, so the value from the constructor stays.
                    if (obj != null) {
                        field.isAccessible = true
                        field.set(newInstance, obj)
                    }
                }
            }
            return newInstance as T
        } catch (e: Exception) {
            // Any failure logs the error and returns null for the whole entity, not a partly
            // filled object.
            CloudLogger.info("EntityConverterImpl", e.message ?: "convertToObjError", e)
            return null
        }
    }

    override fun convertQuery(value: Any): Any? {
        // The cast to a map of strings is unchecked.
        return toDataFields(value as Map<String, String>)
    }

    // Rewrites a query keyed by field names into one keyed by the entity's dataN columns.
    fun toDataFields(map: Map<String, String>): Map<String, String> {
        // Example: {"name":"a"}, where field name has FieldIndex 2, becomes {"data2":"a"}. Keys
        // that match no declared field, or a field without FieldIndex, are dropped.
        try {
            val dataFields = ConcurrentHashMap<String, String>()
            val entityCls = entityType
            // A String target returns the query unchanged. A non-Class type fails the cast, is
            // caught, and also returns it unchanged.
            if (!Any::class.java.isAssignableFrom(entityCls as Class<*>) || entityCls == String::class.java) {
                return map
            }

            val fields = entityCls.declaredFields
            val matchFields = mutableListOf<Field>()
            for (field in fields) {
                if (map.containsKey(field.name)) {
                    matchFields.add(field)
                }
            }

            for (field in matchFields) {
                val fieldIndex = field.getAnnotation(FieldIndex::class.java)
                if (fieldIndex != null) {
                    dataFields["data${fieldIndex.index}"] = map[field.name].toString()
                }
            }
            return dataFields
        } catch (e: Exception) {
            CloudLogger.info("EntityConverterImpl", e.message ?: "convertQueryError", e)
        }
        // This point is reached only after an exception, so the caller gets the original keys
        // back.
        return map
    }
}
