package com.heytap.nearx.cloudconfig

enum class CloudEnv {
    RELEASE, TEST;

    /**
     * Only TEST counts as a test environment; RELEASE returns false.
     */
    fun isTest(): Boolean = this == TEST
}
