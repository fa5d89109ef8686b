package com.heytap.nearx.cloudconfig.anotation

/** Maps an entity field onto the stored column data<index>. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldIndex(val index: Int)
