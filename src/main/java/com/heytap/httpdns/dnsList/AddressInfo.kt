package com.heytap.httpdns.dnsList

import com.heytap.baselib.database.annotation.DbEntity
import com.heytap.baselib.database.annotation.DbField
import okhttp3.httpdns.IpInfo
import java.util.concurrent.CopyOnWriteArrayList

/** A host's HTTP DNS answer for one carrier: its addresses and the one last connected to. */
@DbEntity(tableName = "address_info")
class AddressInfo(
    @field:DbField("host") var host: String = "",
    @field:DbField("dnsType") var dnsType: Int = 0,
    @field:DbField("carrier") var carrier: String = ""
) {
    /**
     * Copy-on-write, so readers can iterate while another thread edits the list.
     */
    val ipList: CopyOnWriteArrayList<IpInfo> = CopyOnWriteArrayList()

    /**
     * Volatile so that a write on one thread is seen by lookups on other threads.
     */
    @Volatile
    var latelyIp: IpInfo? = null

    /** Some per-port address has not failed recently (the answer's port-0 rows are templates). */
    fun isAddressAvailable(): Boolean = ipList.any { it.port != 0 && !it.isFailedRecently() }

    override fun toString(): String = "AddressInfo(host=$host, dnsType=$dnsType, carrier=$carrier, ipList=$ipList)"
}
