package com.heytap.nearx.cloudconfig.bean

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** A stored config: version is its type (1 db, 2 file, 3 dir), configVersion its version. */
data class ConfigDetail(val configId: String, val version: Int, val configVersion: Int)

/** A config as the second front end sees it. */
data class ConfigData(val id: String, val configType: Int, val configVersion: Int) {
    fun configId(): String = id
    fun type(): Int = configType
    fun version(): Int = configVersion
}

/** One config of a check-update answer: where to download it and on which networks. */
data class ConfigItem(
    val configCode: String? = null,
    val configType: Int? = null,
    val version: Int? = null,
    val url: String? = null,
    val netType: Int? = null,
    val md5: String? = null
) {
    fun configId(): String? = configCode
    fun configType(): Int? = configType
    fun version(): Int? = version
}

data class ConfigRequestItem(val configCode: String, val version: Int)

data class CheckUpdateResponse(val code: Int, val items: List<ConfigItem>?, val maxVersion: Int?)

/** One resource of a folder config's manifest. */
data class ConfigItem2(val name: String? = null, val file: String? = null)

/** The TapManifest of a folder config, with its resource files once read. */
data class ConfigManifest(
    val configId: String = "",
    val configVersion: Int = 0,
    val resources: List<ConfigItem2> = emptyList(),
    val extra: String? = null,
    val isSuccess: Boolean = false,
    val resultCode: Int = 0
) {
    companion object {
        fun parse(bytes: ByteArray): ConfigManifest {
            // Malformed JSON throws JSONException here.
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            val array = json.optJSONArray("resources")
            // A missing resources array gives an empty range, so array!! never runs in that case.
            val resources = (0 until (array?.length() ?: 0)).map {
                val res = array!!.get(it)
                // Non-object entries become a name via toString; file stays null until the files
                // are read.
                ConfigItem2(if (res is JSONObject) res.optString("name") else res.toString(), null)
            }
            // Missing keys give an empty configId and version 0, and isSuccess stays false.
            return ConfigManifest(json.optString("configId"), json.optInt("configVersion"), resources)
        }
    }
}

fun ByteArray.gzip(): ByteArray {
    val out = ByteArrayOutputStream()
    // use closes the gzip stream first, which writes its trailer before out is read.
    GZIPOutputStream(out).use { it.write(this) }
    return out.toByteArray()
}

/** Unzips gzip data; anything not starting with the gzip magic comes back unchanged. */
fun ByteArray.ungzip(): ByteArray {
    // Gzip data starts with bytes 1f 8b. Shorter or other input is returned unchanged, so plain
    // data reads as is.
    if (size < 2 || this[0] != 0x1f.toByte() || this[1] != 0x8b.toByte()) return this
    return GZIPInputStream(ByteArrayInputStream(this)).use { it.readBytes() }
}
