package com.heytap.nearx.cloudconfig.condition

import android.content.Context
import android.os.Build

/** The device facts a config server matches configs against. */
data class MatchConditions(
    private val channelId: String = "",
    private val buildNumber: String = "",
    private val region: String = "",
    private val model: String = "",
    private val romVersion: String = "",
    private val osVersion: String = "",
    private val androidVersion: String = "",
    private val brand: String = "",
    private val packageName: String = "",
    private val versionCode: Int = 0,
    private val sdkVersion: Int = 0,
    private val productType: Int = 0,
    private val customParams: Map<String, String> = emptyMap(),
    private val extraConditions: Map<String, String> = emptyMap()
) {
    /**
     * Returns a copy. Data class equality covers every field, so conditions that differ only in
     * product type compare unequal.
     */
    fun withProductType(productType: Int): MatchConditions = copy(productType = productType)

    fun channelId() = channelId
    fun buildNumber() = buildNumber
    fun region() = region
    fun model() = model
    fun romVersion() = romVersion
    fun osVersion() = osVersion
    fun androidVersion() = androidVersion
    fun brand() = brand
    fun packageName() = packageName
    fun versionCode() = versionCode
    fun sdkVersion() = sdkVersion
    fun customParams() = customParams
    fun extraConditions() = extraConditions

    companion object {
        @Suppress("DEPRECATION")
        fun of(context: Context, region: String, channelId: String = ""): MatchConditions {
            // Any lookup failure gives versionCode 0, so construction itself never fails on it.
            val versionCode = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: Exception) {
                0
            }
            // Each Build field falls back to an empty string when null. productType stays 0 until
            // withProductType is called, and both maps stay empty.
            return MatchConditions(
                channelId, Build.DISPLAY ?: "", region, Build.MODEL ?: "", Build.VERSION.INCREMENTAL ?: "",
                Build.VERSION.RELEASE ?: "", Build.VERSION.RELEASE ?: "", Build.BRAND ?: "",
                context.packageName, versionCode, Build.VERSION.SDK_INT
            )
        }
    }
}
