// Stand-in for the okhttp fork's okhttp3.httpdns.IpInfo: one address of a host from HTTP DNS,
// with its ttl, weight, unit set and failure marks; also a database entity of the HTTP DNS store.
package okhttp3.httpdns

import com.heytap.baselib.database.annotation.DbEntity
import com.heytap.baselib.database.annotation.DbField
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

@DbEntity(tableName = "ip_info")
data class IpInfo(
    @field:DbField("host") var host: String = "",
    @field:DbField("dnsType") var dnsType: Int = 0,
    @field:DbField("ttl") var ttl: Long = 0,
    @field:DbField("carrier") var carrier: String? = "",
    @field:DbField("ip") var ip: String = "",
    @field:DbField("port") var port: Int = 0,
    @field:DbField("weight") var weight: Int = 0,
    @field:DbField("dn_unit_set") var dnUnitSet: String? = "",
    @field:DbField("failCount") var failCount: Int = 0,
    @field:DbField("failTime") var failTime: Long = 0,
    @field:DbField("failMsg") var failMsg: String? = "",
    @field:DbField("expire") var expire: Long = 0,
    var inetAddress: InetAddress? = null,
    var inetAddressList: CopyOnWriteArrayList<InetAddress>? = null
) {
    init {
        // A fresh answer expires ttl seconds from now.
        if (expire <= 0) {
            expire = System.currentTimeMillis() + ttl * 1000
        }
    }

    /** Past its expiry time. */
    val isExpire: Boolean
        get() = expire < System.currentTimeMillis()

    /** Marked failed within the last [failExpireTime] ms. */
    fun isFailedRecently(failExpireTime: Long = FAIL_WINDOW): Boolean =
        failCount > 0 && System.currentTimeMillis() - failTime < failExpireTime

    /** Clears a failure mark; true when there was one. */
    fun markSuccess(): Boolean {
        if (failCount <= 0) return false
        failCount = 0
        failTime = 0
        failMsg = ""
        return true
    }

    fun markFailed(failCount: Int, failTime: Long, msg: String) {
        this.failCount = failCount
        this.failTime = failTime
        this.failMsg = msg
    }

    companion object {
        /** How long a failed address stays failed: 30 minutes. */
        const val FAIL_WINDOW = 30 * 60 * 1000L
    }
}
