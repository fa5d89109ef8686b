/*
 * Adapts config queries whose entity is AreaHost, either directly, in a List, or inside a
 * ConfigResult. The factory checks the declared return type and returns an adapter only for those
 * shapes; for any other type it returns null. The query method sets status 1 on each AreaHost it
 * finds. When nothing was found, or an entry has a country code but no host, it tries to build a
 * fallback host by adding the lowercase country code to the first host label, and keeps it only if
 * DNS resolves it. The result then goes to ConfigCallAdapter.query.
 */
package com.heytap.nearx.cloudconfig.convert

import android.net.Uri
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.AreaHost
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.result.ConfigResult
import com.heytap.nearx.cloudconfig.util.StringHasher
import java.lang.annotation.Annotation
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress

internal class DynamicAreaHostAdapter<T, R> (cloudConfig: CloudConfigCtrl, returnType: Type,
    entityType: Type, entityListType: Boolean
) : ConfigCallAdapter<T, R>(cloudConfig, returnType, entityType, entityListType) {

    companion object {
        val adapterFactory: CallAdapter.Factory = object : CallAdapter.Factory() {
            override operator fun get(
                returnType: Type, annotations:Array<out Annotation>, cloudConfig: CloudConfigCtrl
            ): CallAdapter<*, *>?{
                // For both AreaHost and List<AreaHost>, resolveEntityType gives AreaHost, so both
                // shapes match the first branch.
                val rawType = StringHasher.getRawType(returnType)
                val entityType = resolveEntityType(returnType, rawType)
                if (entityType == AreaHost::class.java) {
                    // The raw return type is passed as the entity type, with the list flag false.
                    return DynamicAreaHostAdapter<Any, Any>(cloudConfig, returnType, rawType, false)
                } else if (returnType is ParameterizedType) {
                    val upperBound =
                        StringHasher.getParameterUpperBound(0, returnType)
                    val resultType = StringHasher.getRawType(upperBound)
                    if (rawType == ConfigResult::class.java
                        && resolveEntityType(upperBound, resultType) == AreaHost::class.java
                    ) {
                        return DynamicAreaHostAdapter<Any, Any>(
                            cloudConfig,
                            returnType,
                            resultType,
                            true
                        )
                    }
                }
                return null
            }

            // Turns List<E> into the raw type of E and returns any other type unchanged; for a
            // List, returnType must be parameterized or the cast throws.
            fun resolveEntityType(returnType: Type, entityType: Type): Type {
                if (entityType == List::class.java) {
                    return StringHasher.getRawType(
                        StringHasher.getParameterUpperBound(0, returnType as ParameterizedType)
                    )
                }
                return entityType
            }
        }
    }

    private val logger: Logger = cloudConfig.logger

    /**
     * Accepts an optional http, https or ftp scheme, a dotted host and an optional path or query
     * tail; only a full match of the domain counts.
     */
    private val urlPattern = Regex("((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:/~\\+#]*[\\w\\-\\@?^=%&/~\\+#])?")
    private val hostPattern = Regex("[0-9a-zA-Z]([-.\\\\w]*[0-9a-zA-Z])*(:(0-9)*)*")

    override fun <ResultT, ReturnT> query(queryParams: QueryParams, data: List<ResultT>?): ReturnT?{
        val entity = queryParams.tag
        // A missing config_code becomes an empty tag, used only for logging.
        val configCode = queryParams.params["config_code"]?.toString() ?: ""
        val currentCountryCode = queryParams.params["countryCode"]?.toString()
        val currentDomain = queryParams.params["areaHost"]?.toString()

        val data = if (data.isNullOrEmpty()) {
            // The country code comes from the countryCode parameter, then from the tag if it is an
            // AreaHost, and finally falls back to "".
            val countryCode = currentCountryCode ?: (entity as? AreaHost)?.country ?: ""
            Log("①>> 未查询到匹配的国家码和对应域名", configCode)
            resolveFallbackHosts(configCode, countryCode, currentDomain)
        }else{
            // Order is kept. Entries that are not AreaHost pass through unchanged. An AreaHost
            // with no host but a country code is replaced by the first fallback entry, or by null
            // if no fallback resolved.
            val ret = data.map { item ->
                if (item is AreaHost) {
                    item.status = 1
                    val domain = item.areaHost
                    if (domain.isNullOrEmpty() && item.countryCode.isNotEmpty()) {
                        resolveFallbackHosts(configCode, item.countryCode, currentDomain)?.firstOrNull()
                    } else {
                        item
                    }
                } else {
                    item
                }
            }
            // This logs the incoming data, not the list after replacement.
            Log("①>> 查询匹配的国家码和对应域名为： $data", configCode)
            ret
        }
        return super.query(queryParams, data)
    }

    // Derives a country-specific host by appending "-<countryCode>" to the first host label
    // and keeps it only if that host resolves.
    private fun resolveFallbackHosts(configCode: String, countryCode: String, domain: String?): List<T>? {
        // Without a network no DNS lookup is tried, and the result is empty.
        if (!cloudConfig.isNetworkAvailable) {
            Log("②>> 降级拼接域名失败，无可用网络", configCode)

            return emptyList()
        }

        val matches = domain.let {
            urlPattern.matches(it.toString())
        }
        if (domain.isNullOrEmpty() || !matches) {
            Log("②>> 降级拼接域名失败，未知的域名: $domain", configCode)

            return emptyList()
        }
        // Takes the first host-like match after any scheme, without a port, then the URI host; if
        // both are missing the result is null rather than empty.
        val groupValue = hostPattern.find(domain.substringAfter("://")).let { it?.groupValues?.get(0)?.substringBefore(':') } ?: run {
            val url: Uri? = Uri.parse("$domain")
            url?.host
        } ?: return null

        // Worked example: host conf.x.y with country code IN gives the candidate conf-in.x.y.
        val slitHost = groupValue.split(".")
        val firstHost = slitHost[0]
        val countryCodeSuffix = countryCode.toLowerCase()
        val concatAreaHost = groupValue.replace(firstHost, "$firstHost-$countryCodeSuffix")

        // Any lookup failure is treated the same as a host with no addresses.
        val arrayOfAddress = try {
            InetAddress.getAllByName(concatAreaHost)
        } catch (e: Exception) {
            emptyArray<InetAddress>()
        }

        if (arrayOfAddress.isNotEmpty()) {

            Log("②>> 使用域名降级策略, 尝试拼接域名: $concatAreaHost", configCode)

            // The returned entry rewrites the whole domain, including any scheme or path, and uses
            // the country code for both its first and third arguments.
            return listOf(AreaHost(
                countryCode,
                domain.replace(firstHost, "$firstHost-$countryCodeSuffix"),
                countryCode, 2)) as List<T>
        } else {
            Log("②>> 降级拼接域名失败，未知的域名: $concatAreaHost", configCode)

            return emptyList()
        }
    }
    /**
     * Logs at info level, tagged with the config code.
     */
    private fun Log(message: String, tag: String?) {
        logger.info("DynamicAreaHost[${tag}]", message)
    }
}
