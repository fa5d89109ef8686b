package com.heytap.nearx.cloudconfig.storage.processor

import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.storage.DirConfig
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Reads a bundled config package and checks its ECDSA signature with [signatureKey]. */
class ConfigFileChecker(
    private val dirConfig: DirConfig,
    private val input: InputStream,
    private val signatureKey: String,
    private val trace: (String) -> ConfigTrace
) {
    /**
     * Layout: modified-UTF id, int type, int version, int-length payload, then int-length
     * signature. The signature covers every byte before its own length field.
     */
    fun check(): CheckResult {
        // A truncated package throws EOFException from the reads below rather than returning a
        // failed result.
        val bytes = input.use { it.readBytes() }
        val data = DataInputStream(ByteArrayInputStream(bytes))
        val configId = data.readUTF()
        val type = data.readInt()
        val version = data.readInt()
        val payload = ByteArray(data.readInt()).also { data.readFully(it) }
        // Counts the bytes consumed so far. For example, a 100-byte package with 30 bytes left
        // gives signed = 70.
        val signed = bytes.size - data.available()
        val signature = ByteArray(data.readInt()).also { data.readFully(it) }
        val configData = ConfigData(configId, type, version)
        // Any exception inside verify, including a malformed key, counts as unverified.
        val verified = verify(bytes.copyOf(signed), signature)
        // an older package than the stored one is not copied over it
        val newer = version > dirConfig.configVersion(configId)
        if (verified && newer) {
            trace(configId).hardcoded = true
        }
        // The reason checks the signature first, then the version.
        return CheckResult(verified && newer, configData, payload, if (!verified) "bad signature" else if (!newer) "not newer" else "")
    }

    private fun verify(content: ByteArray, signature: ByteArray): Boolean = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(hexToBytes(signatureKey)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(content)
            verify(signature)
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Two hex digits make one byte: "0a1f" gives 0x0a, 0x1f.
     */
    private fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/** A checked package: its config and payload when it passed. */
class CheckResult(
    private val success: Boolean,
    private val configData: ConfigData?,
    val payload: ByteArray,
    private val reason: String
) {
    fun isSuccess(): Boolean = success

    fun configData(): ConfigData? = configData

    override fun toString(): String = "CheckResult(success=$success, $configData, ${payload.size} bytes${if (reason.isEmpty()) "" else ", $reason"})"
}
