package com.heytap.nearx.cloudconfig.util

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudEnv
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.security.MessageDigest

typealias Base64 = java.util.Base64

/** Reflection helpers for the service interfaces and their methods. */
object StringHasher {

    fun methodError(method: Method, cause: Throwable?, message: String, vararg args: Any?): RuntimeException {
        // message is a String.format pattern filled from args. The declaring class and method name
        // are then appended on a new line.
        val text = String.format(message, *args) + "\n    for method " + method.declaringClass.simpleName + "." + method.name
        return IllegalArgumentException(text, cause)
    }

    /** A service must be an interface without type parameters. */
    fun validateServiceInterface(service: Class<*>) {
        require(service.isInterface) { "API declarations must be interfaces." }
        require(service.typeParameters.isEmpty()) { "Type parameters are unsupported on ${service.name}" }
    }

    /**
     * Type variables and wildcards anywhere inside make a type unresolvable. So do null and
     * unknown Type implementations.
     */
    fun hasUnresolvableType(type: Type?): Boolean = when (type) {
        is Class<*> -> false
        is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
        is GenericArrayType -> hasUnresolvableType(type.genericComponentType)
        is TypeVariable<*>, is WildcardType -> true
        else -> true
    }

    /** Logs the error; in the test environment it is thrown so a misuse shows at once. */
    fun reportError(msg: String, env: CloudEnv, logger: Logger) {
        logger.e("CloudConfig", msg)
        // The log is written first, so it appears in every environment.
        if (env.isTest()) throw IllegalArgumentException(msg)
    }

    fun getRawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        is TypeVariable<*> -> Any::class.java
        is WildcardType -> getRawType(type.upperBounds[0])
        else -> throw IllegalArgumentException("Expected a Class, ParameterizedType or GenericArrayType, but <$type> is of type ${type.javaClass.name}")
    }

    fun getParameterUpperBound(index: Int, type: ParameterizedType): Type {
        val types = type.actualTypeArguments
        require(index in types.indices) { "Index $index not in range [0,${types.size}) for $type" }
        val paramType = types[index]
        // A wildcard yields its upper bound: List<? extends Number> at index 0 gives Number.
        return if (paramType is WildcardType) paramType.upperBounds[0] else paramType
    }
}

fun getRawType(type: Type): Class<*> = StringHasher.getRawType(type)

fun getParameterUpperBound(index: Int, type: ParameterizedType): Type = StringHasher.getParameterUpperBound(index, type)

fun Type.hasUnresolvableType(): Boolean = StringHasher.hasUnresolvableType(this)

/**
 * The message shows a 1-based position, so index 0 appears as #1.
 */
fun parameterError(method: Method, index: Int, message: String, vararg args: Any?): RuntimeException =
    StringHasher.methodError(method, null, "$message (parameter #${index + 1})", *args)

/** A stable, file-name-safe hash (MD5 hex). */
fun String.hash(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
