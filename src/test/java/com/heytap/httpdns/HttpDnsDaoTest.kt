package com.heytap.httpdns

import android.database.sqlite.SQLiteDatabase
import com.heytap.common.model.DnsType
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import okhttp3.httpdns.IpInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpDnsDaoTest {
    private val f = Fixture(emptyMap())
    private val dao = f.dao
    private val http = DnsType.TYPE_HTTP

    @After
    fun close() = f.close()

    /**
     * Rows differ by ip, carrier, port and set; the host is always "h" with ttl 600.
     */
    private fun info(ip: String, carrier: String = "c1", port: Int = 0, set: String = "s") =
        IpInfo("h", 1, 600, carrier, ip, port, 10, set)

    @Test
    fun storesAndQueriesEveryKindOfRow() {
        val address = AddressInfo("h", 1, "c1").apply { ipList.add(info("1.1.1.1")) }
        dao.updateAddressInfo(address)
        val loaded = dao.queryAddressInfo("h", http, "c1")!!
        assertEquals(listOf("1.1.1.1"), loaded.ipList.map { it.ip })
        // Lookups are keyed by carrier as well as host and type.
        assertNull(dao.queryAddressInfo("h", http, "other"))

        // set3 shares host and "a1" with set1 and replaces it. clearDomainUnits then removes set3.
        dao.updateDomainUnit(DomainUnitEntity("set1", 0L, "h", "a1", "adg"))
        dao.updateDomainUnit(DomainUnitEntity("set2", 0L, "h", "a2", "adg"))
        dao.updateDomainUnit(DomainUnitEntity("set3", 0L, "h", "a1", "adg"))
        assertEquals(setOf("set2", "set3"), dao.queryDomainUnits("h").map { it.dnUnitSet }.toSet())
        dao.clearDomainUnits("h", "a1")
        assertEquals(listOf("set2"), dao.queryDomainUnits("h").map { it.dnUnitSet })

        // A null carrier is stored as "".
        dao.updateServerHostList("dns.test", null, listOf(ServerHostInfo("dns.test", "http", "127.0.0.2", 80)))
        assertEquals("", dao.queryServerListByHost("dns.test")!!.single().carrier)
        assertEquals(1, dao.queryServerHostList()!!.size)

        // A duplicate host is stored once. updateWhiteDomainList replaces the whole list.
        dao.addWhiteList(listOf(DomainWhiteEntity("a.test"), DomainWhiteEntity("a.test")))
        assertEquals(listOf("a.test"), dao.getWhiteDomainList().map { it.host })
        dao.updateWhiteDomainList(listOf(DomainWhiteEntity("b.test")))
        assertEquals(listOf("b.test"), dao.getWhiteDomainList().map { it.host })
    }

    @Test
    fun replacesIpGroupsWholeAndUpdatesOnlyTheMatchingRow() {
        dao.insertOrReplaceIpInfo(listOf(info("1.1.1.1"), info("1.1.1.2"), info("2.2.2.2", carrier = "c2")))
        dao.insertOrReplaceIpInfo(listOf(info("1.1.1.3")))
        assertEquals(listOf("1.1.1.3"), dao.queryIpInfoList("h", http, "c1")!!.map { it.ip })
        assertEquals(setOf("hc1", "hc2"), dao.queryIpInfoMap(http).keys)

        // An update matches the set too, so a row with another set changes nothing.
        dao.updateIpInfo(listOf(info("1.1.1.3", set = "other").apply { markFailed(1, 5L, "x") }))
        assertEquals(0, dao.queryIpInfoList("h", http, "c1")!!.single().failCount)
        dao.updateIpInfo(listOf(info("1.1.1.3").apply { markFailed(1, 5L, "x") }))
        val row = dao.queryIpInfoList("h", http, "c1")!!.single()
        assertEquals(listOf(1, 5L, "x"), listOf(row.failCount, row.failTime, row.failMsg))
    }

    @Test
    fun swallowsStorageErrors() {
        // Drops tables from the database file named by the "t" tag in Fixture. Writes are then
        // swallowed, and queries give null or empty instead of throwing.
        dao.insertOrReplaceIpInfo(listOf(info("1.1.1.1")))
        SQLiteDatabase.openDatabase(f.context.getDatabasePath("net_okhttp_v3_t.db").path, null, 0).use {
            it.execSQL("DROP TABLE ip_info")
            it.execSQL("DROP TABLE domain_unit")
        }
        dao.insertOrReplaceIpInfo(listOf(info("1.1.1.2")))
        dao.updateIpInfo(listOf(info("1.1.1.2")))
        assertNull(dao.queryIpInfoList("h", http, "c1"))
        assertTrue(dao.queryIpInfoMap(http).isEmpty())
        assertTrue(dao.queryDomainUnits("h").isEmpty())
    }
}
