/*
 * Receives what SppStateManager reports: each state change with its reason, a completed connect,
 * a broken link and an error with its code (SppErrorMessages). Every method has an empty default.
 */
package com.welmedex.ai.spp

interface SppStateListener {
    fun onStateChanged(state: SppConnectionState, reason: String) {}

    fun onConnected(address: String) {}

    fun onBroken(address: String, code: Int) {}

    fun onError(address: String, code: Int, message: String) {}
}
