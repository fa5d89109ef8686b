package com.heytap.httpdns.whilteList

import com.heytap.baselib.database.annotation.DbEntity
import com.heytap.baselib.database.annotation.DbField

/** A host that HTTP DNS serves. */
@DbEntity(tableName = "domain_white_list")
class DomainWhiteEntity(@field:DbField("host", isUnique = true) var host: String = "") {
    /**
     * host is unique in the table, so each host is stored once.
     */
    override fun toString(): String = "DomainWhiteEntity($host)"
}
