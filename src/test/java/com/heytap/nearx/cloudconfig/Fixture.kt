package com.heytap.nearx.cloudconfig

import android.database.sqlite.SQLiteDatabase
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.api.StateListener
import com.heytap.nearx.cloudconfig.convert.ConfigUrl
import com.heytap.nearx.net.HttpClient
import configserver.ConfigServer
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * FieldIndex n binds to column data n. coins keeps 0 when the column does not parse as an Int.
 */
class Row {
    @FieldIndex(1) var name: String = ""
    @FieldIndex(2) var country: String = ""
    @FieldIndex(3) var coins: Int = 0
    override fun toString() = "$name/$country/$coins"
}

/** A config server on a temp folder and a controller pointed at it, with its state events and log lines. */
class Fixture(env: CloudEnv = CloudEnv.RELEASE) {
    val folder: File = Files.createTempDirectory("cfg").toFile()
    val server = ConfigServer(folder)
    val url = "http://127.0.0.1:${server.port}/checkUpdate"
    /**
     * Events read "checking id", "new id version", "updated id version" and "failed id step".
     */
    val events = LinkedBlockingQueue<String>()
    val logs = LinkedBlockingQueue<String>()
    val logger = Logger { level, tag, msg -> logs.add("$level/$tag: $msg") }
    /**
     * Declared last because controller() reads url, logger and events, and Kotlin initialises
     * properties in declaration order.
     */
    val ctrl = controller(env)

    /**
     * Every controller adds its listener to the same events queue, so events from several
     * controllers interleave.
     */
    fun controller(env: CloudEnv = CloudEnv.RELEASE, http: HttpClient = HttpClient()) =
        CloudConfigCtrl(RuntimeEnvironment.getApplication(), ConfigUrl(url), "test", env, logger, http).also {
            it.addStateListener(object : StateListener {
                override fun onConfigVersionChecking(configId: String) { events.add("checking $configId") }
                override fun onConfigNewVersion(version: Int, configId: String, configVersion: Int) { events.add("new $configId $configVersion") }
                override fun onConfigUpdated(version: Int, configId: String, configVersion: Int, path: String) { events.add("updated $configId $configVersion") }
                override fun onConfigLoadFailed(version: Int, configId: String, step: Int, error: Throwable?) { events.add("failed $configId $step") }
            })
        }

    fun db(id: String, version: Int, vararg rows: String) {
        // One file per config version, named id@version, with .db, .txt or .zip by type.
        val db = SQLiteDatabase.openOrCreateDatabase(File(folder, "$id@$version.db"), null)
        db.execSQL("CREATE TABLE CoreEntity (${(1..20).joinToString { "data$it TEXT" }})")
        // Values are taken three per row into data1..data3. For example "a","CN","1","b","IN","2"
        // gives two rows.
        rows.toList().chunked(3).forEach { db.execSQL("INSERT INTO CoreEntity (data1, data2, data3) VALUES (?, ?, ?)", it.toTypedArray()) }
        db.close()
    }

    fun text(id: String, version: Int, text: String) = File(folder, "$id@$version.txt").writeText(text)

    fun zip(id: String, version: Int, vararg entries: Pair<String, String>) =
        ZipOutputStream(File(folder, "$id@$version.zip").outputStream()).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        }

    /** Requests [ids] and waits until each has been updated or failed. */
    fun update(vararg ids: String, c: CloudConfigCtrl = ctrl): List<String> {
        c.checkUpdate(ids.toList())
        val done = mutableListOf<String>()
        val seen = mutableListOf<String>()
        // Counts only "updated" and "failed" events; the others are kept in the returned list.
        // Each wait is at most 10 s.
        while (done.size < ids.size) {
            val e = events.poll(10, TimeUnit.SECONDS) ?: error("no event after $seen")
            seen.add(e)
            if (e.startsWith("updated") || e.startsWith("failed")) done.add(e)
        }
        return seen
    }

    fun close() = server.close()
}
