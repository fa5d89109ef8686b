/*
 * Reads Android system properties by reflection on the android.os.SystemProperties class, which is
 * loaded once when the object is first used. If the class is missing, every lookup returns the
 * caller's default.
 */
package com.heytap.nearx.cloudconfig.util

object SystemProperties {

    private val systemPropertiesClass = loadClass("android.os.SystemProperties")

    private fun loadClass(className: String): Class<*>? {
        var classs: Class<*>? = null

        try {
            classs = Class.forName(className)
        } catch (e: ClassNotFoundException) {
            CloudLogger.info("SysteProperty", e.message ?: "findClassError", e)
        }

        return classs
    }

    fun getBoolean(key:String, defValue:Boolean):Boolean{
        // Starts as defValue, so a missing class or method gives the caller's default.
        var result = defValue
        systemPropertiesClass?.let {
            try {
                // The method is looked up on every call. Any failure, including a missing method
                // or a result that is not Boolean, is logged and leaves defValue.
                val method = it.getMethod("getBoolean", String::class.java, Boolean::class.java)
                result = method.invoke(null, key, defValue) as Boolean
            } catch (e: Throwable) {
                CloudLogger.info("SysteProperty", e.message ?: "getBooleanError", e)
            }
        }
        return  result
    }

}
