/*
 * Fills the country code of a config query from an annotated method argument, and falls back to a
 * default when the argument is null or blank. The factory builds one handler per @CountryCode
 * parameter and keeps that parameter's index and target field name. The handler writes the
 * upper-cased code into the query map and the custom params. The default comes from the
 * controller's region code or, when that is empty, from getCountryCode, which checks system
 * properties and then the device locale.
 */
package com.heytap.nearx.cloudconfig.convert

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.RegionProperties
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.anotation.ParamHandlerFactory
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.device.system.SystemProperty
import com.heytap.nearx.cloudconfig.handler.ParameterHandler
import com.heytap.nearx.cloudconfig.util.hasUnresolvableType
import com.heytap.nearx.cloudconfig.util.parameterError
import java.lang.reflect.Method
import java.lang.reflect.Type

internal class CountryCodeParamHandler<T>(
    private val cloudConfigCtrl: CloudConfigCtrl,
    private val method: Method,
    private val paramIndex: Int,
    private val fieldName: String
) : ParameterHandler<T>() {

    /**
     * Resolved once per handler on first use and then reused, so this instance never sees later
     * changes to the region code or the system properties.
     */
    private val defaultCountry by lazy {
        cloudConfigCtrl.regionCode().let {
            if (it.isEmpty()) {
                getCountryCode(cloudConfigCtrl.appContext(), cloudConfigCtrl.logger())
            } else {
                it
            }
        }
    }

    override fun handle(params: QueryParams, value: T?) {
        // countryCode
        val country = if (value == null || value.toString().isEmpty()) defaultCountry else value.toString()
        var countryCode = country.toUpperCase()
        // Example: the argument "oc" is upper-cased to "OC" and then sent as "CN", while "us" is
        // sent as "US".
        if (countryCode == "OC") {
            countryCode = "CN"
        }
        // The same code goes into the query map under the annotation's field name and into the
        // custom params under countryCode.
        params.queryMap() += fieldName to countryCode
        params.putCustomParam("countryCode", countryCode)
        // areaHost
        params.putCustomParam("areaHost", params.configCode())
    }

    companion object {

        fun getFactory() = FACTORY

        private val FACTORY: ParamHandlerFactory =
            object : ParamHandlerFactory {
                // This factory claims only @CountryCode parameters.
                override fun isSupport(annotation: Annotation): Boolean {
                    return annotation is CountryCode
                }

                override fun <T> createParamHandler(
                    cloudConfigCtrl: CloudConfigCtrl,
                    method: Method,
                    index: Int,
                    parameterType: Type,
                    annotations: Array<Annotation>,
                    annotation: Annotation
                ): ParameterHandler<T> {
                    // Parameter types that contain type variables or wildcards are rejected when
                    // the handler is built, before any call is made.
                    if (parameterType.hasUnresolvableType()) {
                        throw parameterError(
                            method,
                            index,
                            "Parameter type must not include a type variable or wildcard: %s",
                            parameterType
                        )
                    }
                    if (annotation is CountryCode) {
                        return CountryCodeParamHandler(
                            cloudConfigCtrl,
                            method,
                            index,
                            annotation.fieldName
                        )
                    }
                    throw parameterError(
                        method, index, "Parameter <areaHost> must not be null or empty",
                        parameterType
                    )
                }

            }


        /**
         * Tries the user region, the track region, the vendor region mark and finally
         * the locale's country; returns an empty string when none is available.
         */
        fun getCountryCode(context: Context, log: Logger?): String {
            // Each source is read inside its own try block, so an exception is only logged and the
            // next source is tried; the first non-empty value is returned.
            try {
                val userRegionCode = SystemProperty.get(RegionProperties.userRegionKey(), "")
                if (!userRegionCode.isNullOrEmpty()) {
                    log?.i(
                        tag = "DynamicAreaHost",
                        msg = "==== getCountryCode【$userRegionCode】 from UserRegionCode"
                    )
                    return userRegionCode
                }
            } catch (error: Exception) {
                log?.e(tag = "DynamicAreaHost", msg = error.message ?: "getUserRegionError", throwable = error)
            }
            try {
                val trackRegionCode = SystemProperty.get(RegionProperties.trackRegionKey(), "")
                if (!trackRegionCode.isNullOrEmpty()) {
                    log?.i(
                        tag = "DynamicAreaHost",
                        msg = "==== getCountryCode【$trackRegionCode】 from TrackRegionCode"
                    )
                    return trackRegionCode
                }
            } catch (error: Exception) {
                log?.e(tag = "DynamicAreaHost", msg = error.message ?: "getUserRegionError", throwable = error)
            }
            try {
                // The third source is a vendor region-mark system property, read with the same
                // empty default.
                val trackRegionCode = SystemProperty.get("ro.vendor.oplus.regionmark", "")
                if (!trackRegionCode.isNullOrEmpty()) {
                    log?.i(
                        tag = "DynamicAreaHost",
                        msg = "==== getCountryCode【$trackRegionCode】 from TrackRegionCode"
                    )
                    return trackRegionCode
                }
            } catch (error: Exception) {
                log?.e(tag = "DynamicAreaHost", msg = error.message ?: "getTrackRegionError", throwable = error)
            }
            try {
                // The last resort is the country of the configuration's locale, which can be empty
                // and then gives an empty result.
                val settingRegionCode = context.resources.configuration.locale.country
                if (settingRegionCode.isNullOrEmpty()) {
                    return ""
                }
                log?.i(
                    tag = "DynamicAreaHost",
                    msg = "==== getCountryCode【$settingRegionCode】 from SettingRegionCode"
                )
                return settingRegionCode
            } catch (error: Exception) {
                log?.e(tag = "DynamicAreaHost", msg = error.message ?: "getSettingRegionError", throwable = error)
                // A failure here also yields an empty string, so callers always get a non-null
                // result.
                return ""
            }
        }
    }
}
