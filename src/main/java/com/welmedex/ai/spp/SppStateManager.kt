/*
 * Holds the current SppConnectionState of the SPP session and tells every SppStateListener of
 * changes, connects, breaks and errors. Listeners are called on the reporting thread, outside any
 * lock. currentState/getState and transition/updateState are the same calls under two names.
 */
package com.welmedex.ai.spp

import java.util.concurrent.CopyOnWriteArrayList

class SppStateManager {
    @Volatile
    private var state = SppConnectionState.IDLE
    private val listeners = CopyOnWriteArrayList<SppStateListener>()

    fun currentState(): SppConnectionState = state

    fun getState(): SppConnectionState = state

    fun isConnected(): Boolean = state == SppConnectionState.CONNECTED

    fun transition(newState: SppConnectionState, reason: String) {
        if (state == newState) return
        state = newState
        SppLogger.logConnection("transition", newState, reason)
        listeners.forEach { it.onStateChanged(newState, reason) }
    }

    fun updateState(newState: SppConnectionState, reason: String) = transition(newState, reason)

    fun onConnected(address: String) {
        listeners.forEach { it.onConnected(address) }
    }

    fun onBroken(address: String, code: Int) {
        listeners.forEach { it.onBroken(address, code) }
    }

    fun reportError(address: String, code: Int, message: String) {
        listeners.forEach { it.onError(address, code, message) }
    }

    fun addListener(listener: SppStateListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: SppStateListener) {
        listeners.remove(listener)
    }

    fun clear() {
        listeners.clear()
    }
}
