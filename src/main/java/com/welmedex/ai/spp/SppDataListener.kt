/*
 * Receives the frames SppReadWriteManager cuts from inbound bytes. onData is the manager's entry:
 * it hands the frame to onDataReceived and then, read by AckDataParser as an earbud
 * acknowledgement, to onAck (with the default config a frame is exactly one message).
 */
package com.welmedex.ai.spp

import com.welmedex.ai.cmd.down.AckData
import com.welmedex.ai.cmd.down.AckDataParser

interface SppDataListener {
    fun onDataReceived(data: ByteArray)

    fun onAck(ack: AckData) {}

    fun onData(frame: ByteArray) {
        onDataReceived(frame)
        onAck(AckDataParser().parse(frame))
    }
}
