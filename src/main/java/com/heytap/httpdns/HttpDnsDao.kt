/*
 * Stores and reads HTTP DNS state in a local SQLite database through TapDatabase: IP lists,
 * address records, server host lists, domain units and a domain white list. A single shared
 * instance is obtained from the companion's getInstance, and its database is opened lazily on
 * first use. Writes run inside doTransaction callbacks, and their WHERE clauses are built as
 * strings with values passed through sqlValue. Reads use QueryParam with bound arguments. Every
 * method catches exceptions and only logs a warning, so callers see empty results or null rather
 * than errors.
 */
package com.heytap.httpdns

import android.content.ContentValues
import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.common.Logger
import com.heytap.common.model.DnsType
import com.heytap.common.util.StringUtil
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import okhttp3.httpdns.IpInfo

/**
 * The constructor is private, so the only way to create an instance is DaoProvider.getInstance.
 */
class HttpDnsDao private constructor(
    val context: Context,
    private val logger: Logger?,
    private var dbSuffix: String?
) {

    /**
     * With dbSuffix "abc" the name is "net_okhttp_v3_abc.db", and with null or "" it is
     * "net_okhttp_v3.db". Instances with different suffixes therefore use separate database files.
     */
    private val dbName: String by lazy {
        if (!dbSuffix.isNullOrEmpty()) "net_okhttp_v3_$dbSuffix.db" else "net_okhttp_v3.db"
    }

    /**
     * The database is built on first access with schema version 1 and the entity classes listed
     * below, so no file is opened until some method touches it.
     */
    val database: TapDatabase by lazy {
        TapDatabase(context, DbConfig(dbName, 1,
            arrayOf(
                DomainUnitEntity::class.java,
                DomainWhiteEntity::class.java,
                ServerHostInfo::class.java,
                IpInfo::class.java,
                DomainUnitEntity::class.java,
                AddressInfo::class.java
            )
        ))
    }

    /**
     * Add white list action.
     */
    internal fun addWhiteList(dnList: List<DomainWhiteEntity>) {
        // A failure inside the transaction is caught here and only logged, so the caller cannot
        // tell whether the rows were written.
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // Only inserts with replace on conflict; rows already in the table that are
                    // missing from dnList are kept.
                    db.insert(dnList, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "addWhiteList sqlite error")
        }
    }

    /**
     * Insert the ip info into db or replace if conflict occurs.
     */
    internal fun insertOrReplaceIpInfo(ipList: List<IpInfo>) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // Existing rows for each entry's host, carrier and dnsType are deleted first,
                    // so the whole old list for that key is dropped, not only the rows that
                    // conflict.
                    ipList.forEach {
                        db.delete("host = '${sqlValue(it.host)}' AND carrier = '${sqlValue(it.carrier)}'" +
                                " AND dnsType = '${sqlValue(it.dnsType)}'", IpInfo::class.java)
                    }
                    // The insert runs after all the deletes in the same transaction, so the stored
                    // list for each key ends up being exactly the entries in ipList.
                    db.insert(ipList, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "insertOrReplaceIpInfo sqlite error")
        }
    }

    /**
     * Update the failure info of the ip infos.
     */
    internal fun updateIpInfo(ipList: List<IpInfo>) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // Each entry updates only its failure columns, on the row that matches all six
                    // key fields. An entry with no matching row changes nothing, and the row count
                    // is just logged.
                    ipList.forEach {
                        val values = ContentValues()
                        values.put("failCount", it.failCount)
                        values.put("failTime", it.failTime)
                        values.put("failMsg", it.failMsg)
                        val ret = db.update(
                            values,
                            "host = '${sqlValue(it.host)}' AND carrier = '${sqlValue(it
                                .carrier)}'" +
                                    " AND dnsType = '${sqlValue(it.dnsType)}'" +
                                    " AND ip = '${sqlValue(it.ip)}'" +
                                    " AND port = '${sqlValue(it.port)}'" +
                                    " AND dn_unit_set = '${sqlValue(it.dnUnitSet)}'",
                            IpInfo::class.java
                        )
                        logger?.warn("HttpDnsDao", "updateIpInfo $it result $ret")
                    }
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "updateIpInfo sqlite error")
        }
    }

    /**
     * Replace the address info and its ip info list.
     */
    internal fun updateAddressInfo(addressInfo: AddressInfo) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // The steps run in a fixed order inside one transaction: old address row, new
                    // address row, old IP rows, new IP rows. Both tables are keyed by the same
                    // host, carrier and dnsType.
                    db.delete("host = '${sqlValue(addressInfo.host)}'" +
                            " AND carrier = '${sqlValue(addressInfo.carrier)}'" +
                            " AND dnsType = '${sqlValue(addressInfo.dnsType)}'"
                        , AddressInfo::class.java)
                    db.insert(listOf(addressInfo), ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    // The IP rows are replaced as a whole, so IPs left out of addressInfo.ipList
                    // are removed from the table.
                    db.delete("host = '${sqlValue(addressInfo.host)}'" +
                            " AND carrier = '${sqlValue(addressInfo.carrier)}'" +
                            " AND dnsType = '${sqlValue(addressInfo.dnsType)}'"
                        , IpInfo::class.java)
                    db.insert(addressInfo.ipList, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "updateAddressInfos sqlite error")
        }
    }

    /**
     * Query the address info together with its ip info list.
     */
    internal fun queryAddressInfo(host: String, dnsType: DnsType, carrier: String): AddressInfo? {
        try {
            // Only the first matching address row is used, even if several rows match.
            val result = database.query(QueryParam(
                false,
                null,
                "host = ? AND dnsType = ? AND carrier " +
                        "= ?",
                arrayOf(host, dnsType.value().toString(), carrier),
                null,
                null,
                null,
                null
            ), AddressInfo::class.java)?.firstOrNull()
            // IP rows are queried even when no address row was found. The result is then
            // discarded.
            val ipInfoList = queryIpInfoList(host, dnsType, carrier)
            if (result != null) {
                // The stored ipList is replaced only when the IP query succeeded. If it returned
                // null, the address keeps whatever ipList came with the loaded row.
                if (null != ipInfoList) {
                    result.ipList.clear()
                    result.ipList.addAll(ipInfoList)
                }
            }
            return result
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "queryAddressInfoList sqlite error")
            return null
        }
    }

    /**
     * Query the ip info list by host and http dns type and carrier.
     */
    internal fun queryIpInfoList(
        host: String,
        dnsType: DnsType,
        carrier: String
    ): List<IpInfo>? {
        try {
            // dnsType is bound as the string form of its value(), which matches how the write
            // methods put dnsType into their WHERE text.
            return database.query(
                QueryParam(
                    false, null,
                    "host = ? AND dnsType = ? AND carrier " +
                            "= ?",
                    arrayOf(host, dnsType.value().toString(), carrier), null, null, null, null
                ),
                IpInfo::class.java
            )
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "queryIpInfoList sqlite error")
            return null
        }
    }

    /**
     * Query the ip info list by the http dns type.
     */
    internal fun queryIpInfoMap(dnsType: DnsType): Map<String, List<IpInfo>> {
        return try {
            // The elvis return exits the try with an empty map when the query gives null.
            val queryList = database.query(QueryParam(false, null,
                "dnsType = ?", arrayOf(dnsType.value().toString()), null, null, null,
                null), IpInfo::class.java) ?: return emptyMap()
            val ipInfoMap = mutableMapOf<String, MutableList<IpInfo>>()
            queryList.forEach {
                // The key joins host and carrier with no separator: host "a.com" with carrier
                // "cmcc" gives "a.comcmcc".
                val key = "${it.host}${it.carrier}"
                // Rows are grouped in query order, so each list keeps the order in which the
                // database returned its rows.
                if (!ipInfoMap.containsKey(key)) {
                    val list = mutableListOf<IpInfo>()
                    list.add(it)
                    ipInfoMap[key] = list
                } else {
                    ipInfoMap[key]!!.add(it)
                }
            }
            ipInfoMap
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "queryIpInfoByType sqlite error")
            emptyMap()
        }
    }

    /**
     * Query the server list ip by host.
     */
    internal fun queryServerListByHost(host: String): List<ServerHostInfo>? {
        try {
            // presetHost is the same column that updateServerHostList clears, so this returns the
            // list last stored for that preset host.
            return database.query(
                QueryParam(false, null,
                    "presetHost = ?", arrayOf(host), null, null, null, null
                ), ServerHostInfo::class.java)
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "queryServerListByHost sqlite error")
        }
        return null
    }

    /**
     * Query the server host list.
     */
    internal fun queryServerHostList(): List<ServerHostInfo>? {
        return try {
            // A default QueryParam is passed with no filter, so rows for every preset host are
            // returned.
            database.query(QueryParam(), ServerHostInfo::class.java)
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "queryServerHostList sqlite error")
            null
        }
    }

    internal fun queryDomainUnits(host: String): List<DomainUnitEntity> {
        try {
            // A null query result becomes an empty list, so callers never get null here.
            return database.query(QueryParam(
                false,
                null,
                "host" + " = ?",
                arrayOf(host),
                null,
                null,
                null,
                null
            ), DomainUnitEntity::class.java) ?: emptyList()
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "getDnUnitSet sqlite error")
            return emptyList()
        }
    }

    /**
     * Update dn unit set.
     */
    internal fun updateDomainUnit(domainUnit: DomainUnitEntity) {
        try {
            // host is read once before the transaction, and the same value is used in the delete
            // condition.
            val host = domainUnit.host
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // If aug is null or empty, every unit of the host is deleted. Otherwise only
                    // the unit with that aug is deleted. For example, aug "x" deletes just the row
                    // host='h' and aug='x', and other aug values of the same host remain.
                    val res = db.delete(if (StringUtil.orEmpty(domainUnit.aug).isEmpty()) {
                        "host = '${sqlValue(host)}'"
                    } else {
                        "host='${sqlValue(host)}' and aug='${sqlValue(domainUnit.aug)}'"
                    }, DomainUnitEntity::class.java)
                    // The insert follows the delete in the same transaction, so the entity
                    // replaces what was removed. Both the delete count and the first insert result
                    // are logged.
                    val ret = db.insert(listOf(domainUnit), ITapDatabase.InsertType
                        .TYPE_INSERT_REPLACE_ON_CONFLICT)
                    logger?.info("HttpDnsDao", "updateDnUnitSet del $domainUnit: $res and insertRet:${ret?.firstOrNull()}")
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "updateDnUnitSet sqlite error")
        }
    }

    /**
     * Delete the domain units of the host.
     */
    internal fun clearDomainUnits(host: String, aug: String) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // Uses the same aug rule as updateDomainUnit but without inserting anything,
                    // so an empty aug clears every unit of the host.
                    val ret = db.delete(
                        if (StringUtil.orEmpty(aug).isEmpty())
                            "host = '${sqlValue(host)}'"
                        else
                            "host='${sqlValue(host)}' and aug='${sqlValue(aug)}'",
                        DomainUnitEntity::class.java
                    )
                    logger?.info("HttpDnsDao", "updateDnUnitSet del $host: $ret")
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "clearDnUnitSet sqlite error")
        }
    }

    /**
     * Update the server host info list.
     */
    internal fun updateServerHostList(presetHost: String, carrier: String?, list: List<ServerHostInfo>) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    //delete old
                    db.delete(
                        "presetHost = '${sqlValue(presetHost)}'",
                        ServerHostInfo::class.java
                    )
                    //The carrier may be null, store it as an empty string
                    list.forEach {
                        // This sets carrier on the caller's own objects, so the list passed in
                        // shows the stored carrier after the call.
                        it.carrier = StringUtil.orEmpty(carrier)
                    }
                    db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "updateServerHostList sqlite error")
        }
    }

    /**
     * Query the white list action.
     */
    internal fun getWhiteDomainList(): List<DomainWhiteEntity> {
        // A default QueryParam returns every white list row, and null becomes an empty list.
        return try {
            database.query(
                QueryParam(), DomainWhiteEntity::class.java)
                ?: emptyList()
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "getWhiteDomainList sqlite error")
            emptyList()
        }
    }

    /**
     * Update the white domain list action.
     */
    internal fun updateWhiteDomainList(dnList: List<DomainWhiteEntity>) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // The delete runs before the insert inside the same transaction. Unlike
                    // addWhiteList, this does more than insert with replace on conflict.
                    db.delete("", DomainWhiteEntity::class.java)
                    db.insert(dnList, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn("HttpDnsDao", "updateWhiteDomainList sqlite error")
        }
    }

    /**
     * Escapes a value placed inside a quoted SQL literal.
     */
    private fun sqlValue(value: Any?): String = value.toString().replace("'", "''")

    /**
     * The companion holds the process-wide instance, and all callers share one database through
     * it.
     */
    companion object DaoProvider {

        // @Volatile makes an instance written inside the lock visible to threads that read it
        // outside the lock.
        @Volatile
        private var instance: HttpDnsDao? = null

        // The arguments take effect only on the call that creates the instance. Later calls get
        // the first instance back whatever context, logger or dbSuffix they pass.
        fun getInstance(context: Context, logger: Logger? = null, dbSuffix: String? = "",
                        appIdSuffix: String = ""
        ): HttpDnsDao {
            // The check is repeated inside the lock so that two threads that both saw null do not
            // each build an instance.
            if (instance == null) {
                synchronized(HttpDnsDao::class.java) {
                    if (instance == null) {
                        instance = HttpDnsDao(
                            context,
                            logger,
                            dbSuffix
                        )
                    }
                }
            }
            // The value is non-null here because the block above assigns it when it is missing.
            return instance!!
        }
    }
}
