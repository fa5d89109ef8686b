package com.heytap.nearx.cloudconfig.storage.task

import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ungzip
import com.heytap.nearx.cloudconfig.storage.DownloadSession
import com.heytap.nearx.cloudconfig.storage.LocalConfigStore
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/** A downloaded config item and the temp file holding it. */
class DownloadResult(private val success: Boolean, private val item: ConfigItem, private val filePath: String) {
    fun isSuccess(): Boolean = success
    fun configData(): ConfigItem = item
    fun filePath(): String = filePath
}

/** Downloads one config item into a temp file of the store, checking its md5 when given. */
class ConfigDownloadTask(
    private val dirConfig: LocalConfigStore,
    private val httpClient: HttpClient,
    private val session: DownloadSession,
    private val item: ConfigItem,
    private val signatureKey: String,
    private val retryTime: Int
) {
    /**
     * HTTP failures and I/O failures are recorded in the session and returned unsuccessful. Codes:
     * -9 means no url, -10 means no body and no HTTP code, -7 means md5 mismatch.
     */
    fun download(): DownloadResult {
        // Type 0 with a "tmp" suffix keeps the temp file apart from stored types 1 to 3. Requires
        // a non-null configCode.
        val temp = File(dirConfig.buildConfigPath(item.configCode!!, item.version ?: 0, 0, "tmp"))
        val url = item.url
        if (url.isNullOrEmpty()) {
            session.setErrorCode(-9)
            return DownloadResult(false, item, temp.path)
        }
        try {
            val response = httpClient.execute(HttpRequest.Builder().url(url).setTimeout(10000, retryTime, -1).build())
            val body = response.body()
            if (!response.isSuccess() || body == null) {
                // An HTTP status is negated, so 404 gives -404.
                session.setErrorCode(if (response.code() > 0) -response.code() else -10)
                return DownloadResult(false, item, temp.path)
            }
            val md5 = item.md5
            // A missing or empty md5 skips the check. The comparison ignores case against
            // lowercase hex.
            if (!md5.isNullOrEmpty() && !md5.equals(body.md5(), ignoreCase = true)) {
                session.setErrorCode(-7)
                return DownloadResult(false, item, temp.path)
            }
            temp.parentFile?.mkdirs()
            temp.writeBytes(body)
            return DownloadResult(true, item, temp.path)
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the caller.
            session.onException(e)
            return DownloadResult(false, item, temp.path)
        }
    }

    /**
     * Two lowercase hex digits per byte, 32 characters in all.
     */
    private fun ByteArray.md5(): String = MessageDigest.getInstance("MD5").digest(this).joinToString("") { "%02x".format(it) }
}

/** Moves a downloaded payload to the store's place for its type; failures go to the session. */
abstract class SaveTask(
    protected val dirConfig: LocalConfigStore,
    protected val result: DownloadResult,
    protected val session: DownloadSession,
    private val type: Int
) {
    protected val temp = File(result.filePath())

    protected fun target(): File {
        val item = result.configData()
        // Requires a non-null version here, while the download falls back to 0.
        return File(dirConfig.buildConfigPath(item.configCode!!, item.version!!, type)).also { it.parentFile?.mkdirs() }
    }

    /**
     * The temp file is deleted on success and failure alike. Errors go to the session, never to
     * the caller.
     */
    fun process() {
        try {
            save(target())
        } catch (e: Exception) {
            session.onException(e)
        } finally {
            temp.delete()
        }
    }

    protected abstract fun save(target: File)
}

/** Type 1: the payload is an SQLite database file, kept in the app's database folder. */
class DatabaseSaveTask(dirConfig: LocalConfigStore, result: DownloadResult, session: DownloadSession) :
    SaveTask(dirConfig, result, session, 1) {
    override fun save(target: File) = target.writeBytes(temp.readBytes().ungzip())
}

/** Type 2: the payload (gzipped or not) is the config file. */
class FileUnzipTask(dirConfig: LocalConfigStore, result: DownloadResult, session: DownloadSession) :
    SaveTask(dirConfig, result, session, 2) {
    override fun save(target: File) = target.writeBytes(temp.readBytes().ungzip())
}

/** Type 3: the payload is a zip unpacked into the config folder. */
class PluginDownloadTask(dirConfig: LocalConfigStore, result: DownloadResult, session: DownloadSession) :
    SaveTask(dirConfig, result, session, 3) {
    override fun save(target: File) = temp.inputStream().use { unzipTo(it, target) }
}

/** Unpacks a zip stream into [dir]. */
fun unzipTo(input: InputStream, dir: File) {
    // Creates dir even for an empty zip. Entries are written in stream order, so a later entry
    // with the same name overwrites an earlier one.
    dir.mkdirs()
    ZipInputStream(input).use { zip ->
        var entry = zip.nextEntry
        while (entry != null) {
            val out = File(dir, entry.name)
            if (entry.isDirectory) {
                out.mkdirs()
            } else {
                out.parentFile?.mkdirs()
                // copyTo reads only the current entry's data, then stops.
                out.outputStream().use { zip.copyTo(it) }
            }
            entry = zip.nextEntry
        }
    }
}
