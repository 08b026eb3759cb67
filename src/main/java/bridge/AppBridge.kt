/*
 * Where the host app hooks into the SDK's SPP facade: with no SPP transport set,
 * WelmeDexSppOperate.sendData hands each packet to the registered Callback, which writes it to the
 * device itself (for example over GATT on the given service and write characteristic).
 */
package bridge

import android.content.Context
import java.util.UUID

object AppBridge {
    interface Callback {
        fun onSppSend(context: Context?, data: ByteArray, serviceUuid: UUID, writeCharUuid: UUID)
    }

    @Volatile
    private var callback: Callback? = null

    @JvmStatic
    fun callback(): Callback? = callback

    @JvmStatic
    fun setCallback(callback: Callback?) {
        this.callback = callback
    }
}
