package com.heytap.nearx.cloudconfig.device.system

/** Reads android.os.SystemProperties by reflection. */
object SystemProperty {
    /**
     * Throws when the class or method cannot be found, as off Android.
     */
    fun get(key: String, def: String): String? {
        val clazz = Class.forName("android.os.SystemProperties")
        return clazz.getMethod("get", String::class.java, String::class.java).invoke(null, key, def) as String?
    }
}
