/*
 * What the earbud and case code needs from the host app at run time: the one log line sink
 * (bm.Logger), the SDK's application context (SdkHolder) and the Bluetooth device that the app
 * is talking to, which the app sets as currentDevice; the SCO device's service, write and notify UUIDs
 * are WelmeDexScoDeviceControlOperate's.
 */
package gk

import android.bluetooth.BluetoothDevice
import android.content.Context
import bm.Logger
import com.pellanex.sdk.SdkHolder
import com.welmedex.ai.scocmd.WelmeDexScoDeviceControlOperate
import java.util.UUID

object AppRuntime {
    @Volatile
    var currentDevice: BluetoothDevice? = null

    fun log(msg: String) = Logger.log(msg)

    fun context(): Context? = SdkHolder.getInstance().context

    fun appContext(): Context? = context()

    fun device(): BluetoothDevice? = currentDevice

    val scoServiceUuid: UUID get() = WelmeDexScoDeviceControlOperate.serviceUuid

    val scoWriteUuid: UUID get() = WelmeDexScoDeviceControlOperate.writeCharUuid

    val scoNotifyUuid: UUID get() = WelmeDexScoDeviceControlOperate.notifyCharUuid
}
