package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

/** The host serving one country: a row of an area-host database config. */
data class AreaHost(
    @FieldIndex(1) val countryCode: String = "",
    @FieldIndex(2) val areaHost: String? = null,
    @FieldIndex(3) val country: String? = null,
    @FieldIndex(4) var status: Int = 0
)
