package com.heytap.nearx.cloudconfig.anotation

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.handler.ParameterHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/** Builds the handler of a service method parameter carrying a supported annotation. */
interface AnnotationParser {

    /**
     * Decides whether this parser handles the annotation at all.
     */
    fun isSupport(annotation: Annotation): Boolean

    /**
     * May return null when no handler is built; index is the parameter's position in method's
     * parameter list.
     */
    fun <H> parseParamsHandler(
        ctrl: CloudConfigCtrl,
        method: Method,
        index: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParameterHandler<H>?
}

/** An annotation parser that always builds a handler for the annotations it supports. */
interface ParamHandlerFactory : AnnotationParser {

    override fun isSupport(annotation: Annotation): Boolean

    fun <T> createParamHandler(
        cloudConfigCtrl: CloudConfigCtrl,
        method: Method,
        index: Int,
        parameterType: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParameterHandler<T>

    /**
     * Never returns null, because it forwards to createParamHandler, whose result is non-null.
     * Factories therefore only implement that method.
     */
    override fun <H> parseParamsHandler(
        ctrl: CloudConfigCtrl,
        method: Method,
        index: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParameterHandler<H>? = createParamHandler(ctrl, method, index, type, annotations, annotation)
}
