/*
 * Asks the server whether newer versions exist for a list of config items and returns the decoded
 * reply. checkUpdate builds the request from the device conditions for a product type.
 * doCheckUpdate encodes the request with its ADAPTER, gzips it, Base64 URL-encodes it and sends it
 * in the query string built by build. A good reply body is un-gzipped and decoded. On IO or
 * timeout errors and non-success replies it logs the problem and returns a response holding only a
 * status code, so callers never get those exceptions.
 */
package com.heytap.nearx.cloudconfig.storage

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.DeviceCondition
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.ungzip
import com.heytap.nearx.cloudconfig.condition.MatchConditions
import com.heytap.nearx.cloudconfig.util.Base64
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import com.heytap.nearx.net.HttpResponse

import java.io.IOException
import java.util.concurrent.TimeoutException

class CheckUpdateClient(
    private val client: HttpClient,
    private val logger: Logger,
    private val productId: String,
    private val matchConditions: MatchConditions
) {

    companion object {
    }

    /**
     * The request travels in the URL rather than a body, so the URL-safe Base64 alphabet keeps '+'
     * and '/' out of the query string.
     */
    private fun doCheckUpdate(url: String, request: CheckUpdateConfigRequest): CheckUpdateConfigResponse {
        val bodyJsonEnc = Base64.getUrlEncoder().encodeToString(CheckUpdateConfigRequest.ADAPTER.encode(request).gzip())
        val encodeUrl = build(url, bodyJsonEnc)
        val call = HttpRequest.Builder()
            .url(encodeUrl)
            .addHeader("cloud_conf_product_id", request.productId() ?: "")
            .setTimeout(10000, 10000, -1)
            .build()
        // Declared outside try so the fallback at the end can still read the status code after a
        // logged failure.
        var response: HttpResponse? = null
        try {
            response = client.execute(call)
            // A successful status with a null body is treated as a failure and falls through to
            // the error log.
            if (response.isSuccess() && response.body() != null) {
                return CheckUpdateConfigResponse.ADAPTER.decode(response.body()!!.ungzip()).also {
                    logInfo("url: ${call.url()} \n request: $request \n response: $it")
                }
            }
            logError("url: ${call.url()} , request: $request \n error response: code[${response.code()}], reason: ${response.message()}, \n header[${response.headers()}],\n body:[${response.body()?.toString(Charsets.UTF_8)}] ")

        } catch (e: IOException) {
            logError("url: ${call.url()} , request: $request \n error :$e ")
        } catch (e: TimeoutException) {
            logError("url: ${call.url()} , request: $request \n error :$e  ")
        }
        // If execute threw before assigning response, the code is -1; otherwise it is the real
        // HTTP code of the failed reply.
        return CheckUpdateConfigResponse(response?.code() ?: -1)
    }

    /**
     * 构造 URL 请求地址
     *
     * @param url        请求地址
     * @param bodyEncode 编码后的请求体
     */
    private fun build(url: String, bodyEncode: String?): String {
        return StringBuilder().apply {
            append(url)
            if (url.contains("?"))
                append("&")
            else
                append("?")
        }
            .append("body=")
            .append("$bodyEncode")
            .append("&")
            .append("cloudConfigVersion=2.3.3").toString()
    }

    fun checkUpdate(
        checkUpdateUrl: String,
        items: List<CheckUpdateConfigItem>,
        productType: Int
    ): CheckUpdateConfigResponse {
        // Device conditions are fetched for the requested product type, and each field is copied
        // into DeviceCondition in the positional order its constructor expects.
        val deviceInfo = matchConditions.withProductType(productType)
        val request = CheckUpdateConfigRequest(
            items,
            productId,
            DeviceCondition(
                deviceInfo.channelId(),
                deviceInfo.buildNumber(),
                deviceInfo.region(),
                deviceInfo.model(),
                deviceInfo.romVersion(),
                deviceInfo.osVersion(),
                deviceInfo.androidVersion(),
                deviceInfo.brand(),
                deviceInfo.packageName(),
                deviceInfo.versionCode(),
                deviceInfo.sdkVersion()
            ),
            deviceInfo.customParams()
        )
        return doCheckUpdate(checkUpdateUrl, request)
    }

    /**
     * Successful exchanges are logged at debug level and failures at error level, both under the
     * "Request" tag by default.
     */
    private fun logInfo(obj: Any, tag: String = "Request") {
        logger.d(tag, "$obj")
    }

    private fun logError(obj: Any, tag: String = "Request") {
        logger.e(tag, "$obj")
    }

}
