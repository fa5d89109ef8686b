package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.ConfigRetrofit
import java.lang.reflect.Type

/** Converts one stored value into the entity type a service method asks for. */
interface Converter<In, Out> {

    fun convert(value: In): Out?

    abstract class Factory {
        /** The identity converter when nothing needs converting, otherwise null. */
        @Suppress("UNCHECKED_CAST")
        open fun <In, Out> createConverter(retrofit: ConfigRetrofit, inType: Type, outType: Type): Converter<In, Out>? {
            // Type equality decides: String to String gets IDENTITY, String to Int gets null.
            return if (inType == outType) IDENTITY as Converter<In, Out> else null
        }
    }

    /**
     * Adds nothing to Factory; it only marks the default factory type.
     */
    abstract class DefaultFactory : Factory()

    /**
     * A single instance cast to any In/Out, valid only because it returns its input unchanged.
     */
    private object IDENTITY : Converter<Any?, Any?> {
        override fun convert(value: Any?): Any? = value
    }
}

/** A converter that also rewrites a query keyed by entity fields into one keyed by stored columns. */
interface ConverterMarker {

    fun convertQuery(value: Any): Any?

    fun convertParams(params: Map<String, String>): Any? = convertQuery(params)
}
