/*
 * The translation audio channels on the SPP link. sendPacket wraps one channel's Opus bytes with
 * DownstreamCommand.createAudioPacket and hands them to WelmeDexSppOperate. onReceived takes a
 * message frame from the earbud ([cmd u16 BE][len u16 BE][body]), as SppReadWriteManager cuts
 * it; flow control
 * (FLOW_CONTROL: channel, stop 1 / play 0) and the master/slave switch (MASTER_SLAVE_SWITCH) go
 * to the listener, other frames are not for the hub. reset drops the listener.
 */
package jk

import com.welmedex.ai.cmd.down.DownstreamCommand
import com.welmedex.ai.spp.WelmeDexSppOperate
import lk.FlowControlListener
import java.nio.ByteBuffer

object SppChannelHub {
    const val FLOW_CONTROL = 0xAB11
    const val MASTER_SLAVE_SWITCH = 0xAB12

    @Volatile
    private var listener: FlowControlListener? = null

    fun setFlowControlListener(listener: FlowControlListener?) {
        this.listener = listener
    }

    fun sendPacket(channel: Byte, target: Byte, seq: Byte, data: ByteArray) {
        WelmeDexSppOperate.sendData(DownstreamCommand.createAudioPacket(channel, target, seq, data))
    }

    fun onReceived(frame: ByteArray) {
        if (frame.size < 4) return
        val buffer = ByteBuffer.wrap(frame)
        val cmd = buffer.short.toInt() and 0xFFFF
        val length = buffer.short.toInt() and 0xFFFF
        if (buffer.remaining() < length) return
        when {
            cmd == FLOW_CONTROL && length >= 2 -> listener?.onFlowControl(buffer.get(), buffer.get().toInt() != 0)
            cmd == MASTER_SLAVE_SWITCH -> listener?.onMasterSlaveSwitch()
        }
    }

    fun reset() {
        listener = null
    }
}
