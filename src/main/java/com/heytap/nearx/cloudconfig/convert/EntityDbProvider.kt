/*
 * Serves CoreEntity rows from a TapDatabase named after the file name of the trace's configPath,
 * opening it per query and closing it when the last in-flight query ends. queryEntities returns
 * nothing unless the trace state is usable, counts itself in inFlightCount, opens under the
 * instance lock, and turns QueryParams into an equality or LIKE selection. onConfigChanged records
 * the new version and path in the shared ConfigTrace, which the next open reads.
 */
package com.heytap.nearx.cloudconfig.convert

import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.nearx.cloudconfig.api.ConfigProvider
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.TaskExecutor
import com.heytap.nearx.cloudconfig.util.CloudLogger
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal class EntityDbProvider(private val context: Context, private val configTrace: ConfigTrace) : ConfigProvider<CoreEntity> {

    /**
     * Read without the lock in queryEntities and in openDatabase's first check, so writes must be
     * visible across threads.
     */
    @Volatile
    private var database: TapDatabase? = null

    private val logTag = "EntityDBProvider"

    private var databaseName: String = getFileName(configTrace.configPath)

    /**
     * Number of queryEntities calls between their increment and decrement; the database is closed
     * only when this reaches zero.
     */
    private val inFlightCount = AtomicInteger(0)

    override fun queryEntities(queryParams: QueryParams): List<CoreEntity> {
        if (!ConfigStatus.isUsable(configTrace.state)) {
            return emptyList()
        }
        // Counted before taking the lock, so a query finishing on another thread sees a nonzero
        // count and leaves the database open.
        inFlightCount.incrementAndGet()
        try {
            synchronized(this) { openIfNeeded() }
            val entityList = mutableListOf<CoreEntity>()
            // A null database (state not usable, empty name or missing file) gives an empty list;
            // the finally block still runs.
            val query = database?.queryContent(toQueryParam(queryParams), CoreEntity::class.java) ?: return emptyList()
            if (query.isNotEmpty()) {
                for (values in query) {
                    // Each row becomes a new CoreEntity built with 0L and columns data1 to data20
                    // read by name.
                    entityList.add(CoreEntity(0L, data1 = values.getAsString("data1"), data2 = values.getAsString("data2"), data3 = values.getAsString("data3"), data4 = values.getAsString("data4"), data5 = values.getAsString("data5"), data6 = values.getAsString("data6"), data7 = values.getAsString("data7"), data8 = values.getAsString("data8"), data9 = values.getAsString("data9"), data10 = values.getAsString("data10"), data11 = values.getAsString("data11"), data12 = values.getAsString("data12"), data13 = values.getAsString("data13"), data14 = values.getAsString("data14"), data15 = values.getAsString("data15"), data16 = values.getAsString("data16"), data17 = values.getAsString("data17"), data18 = values.getAsString("data18"), data19 = values.getAsString("data19"), data20 = values.getAsString("data20")))
                }
            }
            return entityList
        } catch (ex: Exception) {
            // Errors are only logged; the call then falls through to the empty list after the
            // finally block.
            CloudLogger.error(logTag, "queryEntities error ,message : ${ex.message}")
        } finally {
            inFlightCount.decrementAndGet()
            // Checked and closed under the lock that opens, so a query that has already counted
            // itself keeps the database open.
            synchronized(this) {
                if(inFlightCount.get() <= 0){
                    closeDatabase()
                }
            }
        }
        return emptyList()
    }

    private fun getFileName(path: String) = if (path.isEmpty()) "" else File(path).name

    private fun openIfNeeded() {
        if (database == null) {
            if (!ConfigStatus.isUsable(configTrace.state)) {
                return
            }
            // Recomputed from the current configPath, so a path stored by onConfigChanged is used
            // at the next open.
            databaseName = getFileName(configTrace.configPath)
            if (databaseName.isEmpty()) {
                return
            }
            val dbFile = context.getDatabasePath(databaseName)
            if (dbFile != null && !dbFile.exists()) {
                return
            }
            openDatabase()
        }
    }

    private fun openDatabase() {
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    database = TapDatabase(context, DbConfig(databaseName, 1, arrayOf(CoreEntity::class.java)))
                }
            }
        }
    }

    private fun closeDatabase() {
        database?.close()
        database = null
    }

    private fun toQueryParam(queryParams: QueryParams): QueryParam {
        val tempEqualsQuery = queryParams.equalsQuery
        // equalsQuery wins whenever it has entries; likeQuery is used only otherwise, and with
        // neither the QueryParam has no selection.
        if (tempEqualsQuery == null || tempEqualsQuery.isEmpty()) {
            val likeQuery = queryParams.likeQuery
            if (likeQuery == null || likeQuery.isEmpty()) {
                return QueryParam()
            }
            return buildQueryParam("LIKE", likeQuery)
        }
        return buildQueryParam("=", tempEqualsQuery)
    }

    private fun buildQueryParam(likeSign: String, params: Map<String, String>): QueryParam {
        // Keys a and b give "a = ? and b = ?"; args come from the same map's values, so
        // placeholders and args keep the same order.
        val selection = "${
            params.keys.joinToString(prefix = "", separator = " $likeSign ? and ", postfix = "", transform = { "$it" })
        } $likeSign ?"
        if (likeSign == "LIKE") {
            // Each value is wrapped for substring matching, so abc becomes %abc%.
            val values = params.values.map { "%$it%" }.toTypedArray()
            return QueryParam(selectionArgs = values, selection = selection)
        }
        return QueryParam(selectionArgs = params.values.toTypedArray(), selection = selection)
    }

    override fun onConfigChanged(configId: String, status: Int, path: String) {
        val fileName = getFileName(path)
        // Switch databases only when the new one already exists on disk
        val file = if (fileName.isNotEmpty() && fileName != databaseName) context.getDatabasePath(fileName) else null
        if (file != null && file.exists()) {
            databaseName = fileName
        } else if (status == -1) {
            TaskExecutor.execute {
                configTrace.stateListener.onConfigStateChanged(configId, 1, File(path))
            }
        }
        // The incoming status is stored as the trace's configVersion and the path as configPath,
        // which openIfNeeded reads at the next open.
        if (configTrace.configVersion != status || configTrace.configPath != path) {
            configTrace.configVersion = status
            configTrace.configPath = path
        }
    }


}
