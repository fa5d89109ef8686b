package com.heytap.nearx.cloudconfig

/** The system property keys holding the device's region. */
object RegionProperties {
    /**
     * The region key the user can set; the track key below is a separate property.
     */
    fun userRegionKey(): String = "persist.sys.oplus.region"

    /**
     * The ro. prefix marks an Android read-only system property.
     */
    fun trackRegionKey(): String = "ro.oplus.track.region"
}
