package com.heytap.nearx.cloudconfig.bean

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** The check-update beans' binary codec: fields in order, strings with a presence flag. */
abstract class BeanAdapter<T> {

    fun encode(value: T): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { write(it, value) }
        return bytes.toByteArray()
    }

    /**
     * The input must follow write's field order exactly; data that ends too early throws
     * EOFException.
     */
    fun decode(bytes: ByteArray): T = DataInputStream(ByteArrayInputStream(bytes)).use { read(it) }

    abstract fun write(out: DataOutputStream, value: T)

    abstract fun read(input: DataInputStream): T

    /**
     * A boolean flag comes first so null survives the round trip; "ab" is written as 01, 00 02, 61
     * 62.
     */
    protected fun DataOutputStream.string(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }

    protected fun DataInputStream.string(): String? = if (readBoolean()) readUTF() else null

    protected fun DataOutputStream.int(value: Int?) {
        writeBoolean(value != null)
        if (value != null) writeInt(value)
    }

    protected fun DataInputStream.int(): Int? = if (readBoolean()) readInt() else null

    /**
     * Keys and values must be non-null, and writeUTF throws on strings longer than 65535 encoded
     * bytes.
     */
    protected fun DataOutputStream.map(value: Map<String, String>) {
        writeInt(value.size)
        value.forEach { (k, v) -> writeUTF(k); writeUTF(v) }
    }

    /**
     * Reads the count first, then the pairs; if a key repeats, the last value wins.
     */
    protected fun DataInputStream.map(): Map<String, String> =
        (0 until readInt()).associate { readUTF() to readUTF() }
}

data class CheckUpdateConfigItem(val configCode: String, val version: Int)

data class DeviceCondition(
    val channelId: String,
    val buildNumber: String,
    val region: String,
    val model: String,
    val romVersion: String,
    val osVersion: String,
    val androidVersion: String,
    val brand: String,
    val packageName: String,
    val versionCode: Int,
    val sdkVersion: Int
)

data class CheckUpdateConfigRequest(
    val items: List<CheckUpdateConfigItem>,
    val productId: String?,
    val deviceCondition: DeviceCondition,
    val customParams: Map<String, String>
) {
    fun productId(): String? = productId

    companion object {
        @JvmField
        val ADAPTER: BeanAdapter<CheckUpdateConfigRequest> = object : BeanAdapter<CheckUpdateConfigRequest>() {
            override fun write(out: DataOutputStream, value: CheckUpdateConfigRequest) = with(out) {
                // Items carry no null flags, because configCode and version are always present.
                writeInt(value.items.size)
                value.items.forEach { writeUTF(it.configCode); writeInt(it.version) }
                string(value.productId)
                with(value.deviceCondition) {
                    // Nine strings in this fixed order, which read rebuilds by index; reorder both
                    // sides together.
                    listOf(channelId, buildNumber, region, model, romVersion, osVersion, androidVersion, brand, packageName)
                        .forEach { writeUTF(it) }
                    writeInt(versionCode)
                    writeInt(sdkVersion)
                }
                map(value.customParams)
            }

            override fun read(input: DataInputStream) = with(input) {
                val items = (0 until readInt()).map { CheckUpdateConfigItem(readUTF(), readInt()) }
                val productId = string()
                // Must match the nine strings, in the order written above.
                val texts = (0 until 9).map { readUTF() }
                // Kotlin evaluates arguments left to right, so versionCode is read before
                // sdkVersion, as written.
                val condition = DeviceCondition(
                    texts[0], texts[1], texts[2], texts[3], texts[4], texts[5], texts[6], texts[7], texts[8],
                    readInt(), readInt()
                )
                CheckUpdateConfigRequest(items, productId, condition, map())
            }
        }
    }
}

/** The server's answer: code 200 on success, the configs to fetch and the product's max version. */
data class CheckUpdateConfigResponse(
    val code: Int,
    val items: List<ConfigItem> = emptyList(),
    val maxVersion: Int? = null,
    val message: String? = null
) {
    companion object {
        @JvmField
        val ADAPTER: BeanAdapter<CheckUpdateConfigResponse> = object : BeanAdapter<CheckUpdateConfigResponse>() {
            override fun write(out: DataOutputStream, value: CheckUpdateConfigResponse) = with(out) {
                writeInt(value.code)
                writeInt(value.items.size)
                value.items.forEach {
                    // Every item field is nullable, so each one gets a presence flag.
                    string(it.configCode); int(it.configType); int(it.version); string(it.url); int(it.netType); string(it.md5)
                }
                int(value.maxVersion)
                string(value.message)
            }

            override fun read(input: DataInputStream) = with(input) {
                val code = readInt()
                // Fields are read in written order: code, type, version, url, netType, md5.
                val items = (0 until readInt()).map { ConfigItem(string(), int(), int(), string(), int(), string()) }
                // maxVersion and message follow the items, matching write.
                CheckUpdateConfigResponse(code, items, int(), string())
            }
        }
    }
}
