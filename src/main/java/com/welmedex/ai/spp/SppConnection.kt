/*
 * One SPP link as SppConnectionManager drives it: connect reports (success, code, message) through
 * its callback once the link is up or has failed, and disconnect closes it.
 */
package com.welmedex.ai.spp

interface SppConnection {
    fun connect(address: String, callback: (Boolean, Int, String?) -> Unit)

    fun disconnect()
}
