package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import java.lang.reflect.Type

/** Turns a service method's return type into the value a call hands back. */
interface CallAdapter<In, Out> {

    /**
     * These annotations are typed as Java's annotation class, unlike the Kotlin Annotation arrays
     * the other factories take.
     */
    abstract class Factory {
        /** Returns an adapter for [returnType], or null so the next factory is asked. */
        abstract operator fun get(
            returnType: Type,
            annotations: Array<out java.lang.annotation.Annotation>,
            cloudConfig: CloudConfigCtrl
        ): CallAdapter<*, *>?
    }
}
