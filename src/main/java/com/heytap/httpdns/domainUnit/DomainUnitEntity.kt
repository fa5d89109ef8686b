package com.heytap.httpdns.domainUnit

import com.heytap.baselib.database.annotation.DbEntity
import com.heytap.baselib.database.annotation.DbField

/** The unit set a host belongs to, for one aug; [expiredTime] 0 means it does not expire. */
@DbEntity(tableName = "domain_unit")
class DomainUnitEntity(
    @field:DbField("dn_unit_set") var dnUnitSet: String = "",
    @field:DbField("expiredTime") var expiredTime: Long = 0L,
    @field:DbField("host") var host: String = "",
    @field:DbField("aug") var aug: String = "",
    @field:DbField("adg") var adg: String = ""
) {
    /**
     * expiredTime is an absolute wall-clock time in milliseconds; DomainUnitManager derives it
     * from a duration in seconds.
     */
    override fun toString(): String =
        "DomainUnitEntity(dnUnitSet=$dnUnitSet, expiredTime=$expiredTime, host=$host, aug=$aug, adg=$adg)"
}
