package com.heytap.nearx.cloudconfig.annotation

/** Filters the queried rows by country: the argument (or the device's country) must match the entity field [fieldName]. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class CountryCode(val fieldName: String)
