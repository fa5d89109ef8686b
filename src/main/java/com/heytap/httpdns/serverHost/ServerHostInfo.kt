package com.heytap.httpdns.serverHost

import com.heytap.baselib.database.annotation.DbEntity
import com.heytap.baselib.database.annotation.DbField

/** A further address of the HTTP DNS server behind the preset server host, for one carrier. */
@DbEntity(tableName = "server_host")
class ServerHostInfo(
    @field:DbField("presetHost") var presetHost: String = "",
    @field:DbField("scheme") var scheme: String = "http",
    @field:DbField("host") var host: String = "",
    @field:DbField("port") var port: Int = 0,
    @field:DbField("weight") var weight: Int = 0,
    @field:DbField("expiredAt") var expiredAt: Long = 0L,
    @field:DbField("carrier") var carrier: String = ""
) {
    fun baseUrl(): String = if (port > 0) "$scheme://$host:$port" else "$scheme://$host"

    override fun toString(): String =
        "ServerHostInfo(presetHost=$presetHost, ${baseUrl()}, weight=$weight, expiredAt=$expiredAt, carrier=$carrier)"
}
