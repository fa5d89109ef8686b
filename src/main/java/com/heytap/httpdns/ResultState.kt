/*
 * Mutable record of one allnet request outcome, cleared to its defaults by reset.
 */
package com.heytap.httpdns

class ResultState {
    var success: Boolean = false
    var fromAllnet: Boolean = false
    var errorMessage: String? = null

    fun reset() {
        success = false
        fromAllnet = false
        errorMessage = null
    }
}
