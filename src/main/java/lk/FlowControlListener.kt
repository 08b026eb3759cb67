/*
 * Hears the earbud's flow control for the translation audio channels: stopPlay true pauses the
 * downstream channel (3 or 4) until a later report with false, and a master/slave switch of the
 * earbuds makes every channel sendable again.
 */
package lk

interface FlowControlListener {
    fun onFlowControl(audioChannel: Byte, stopPlay: Boolean)

    fun onMasterSlaveSwitch()
}
