/*
 * Connects the app to a Bluetooth LE device over a private protocol. Outgoing commands are built
 * by ScoProtocolEncoder and handed to the installed ReceivedSdkDataCallback, along with the device
 * from AppRuntime and the service and write characteristic UUIDs. Incoming bytes on the notify
 * characteristic are parsed by ScoEventParser into ScoEvent values. Each send method stores its
 * result callback in a slot for its command type before sending, and dispatchResponse later
 * invokes that slot once and clears it. Parsed audio, state, response and text events also go to a
 * single ScoEventListener, and a transport callback must be set first or sends are logged and
 * dropped.
 */
package com.welmedex.ai.scocmd

import android.util.Log
import gk.AppRuntime
import nk.AudioControlCallback
import nk.AudioDataCallback
import nk.DialogStateCallback
import nk.FunctionResultCallback
import nk.ScoEventListener
import nk.TextCallback
import java.util.UUID

object WelmeDexScoDeviceControlOperate {

    /**
     * Passed with every outgoing frame in sendToDevice, together with writeCharUuid.
     */
    val serviceUuid: UUID = UUID.fromString("0000AE30-0000-1000-8000-00805F9B34FB")

    val writeCharUuid: UUID = UUID.fromString("0000AE3C-0000-1000-8000-00805F9B34FB")
    /**
     * The only characteristic whose incoming data onDataReceived parses; data from any other UUID
     * is ignored.
     */
    val notifyCharUuid: UUID = UUID.fromString("0000AE3D-0000-1000-8000-00805F9B34FB")
    val notifyCharUuids: List<UUID> = listOf(notifyCharUuid)

    /**
     * One parser instance is reused for every notification. Because parse is reached through a
     * safe call, a null parser yields a null event, which dispatchEvent ignores.
     */
    private var protocolParser: ScoEventParser? = ScoEventParser()

    /**
     * Acts as the outbound transport: sendToDevice passes each encoded frame to its onReceive.
     */
    private var sdkDataCallback: ReceivedSdkDataCallback? = null


    /**
     * Refuses empty frames before logging them in hex. When sdkDataCallback is null, the safe call
     * means the frame is logged but never delivered, and no error is reported.
     */
    private fun sendToDevice(data: ByteArray) {
        if (data.isEmpty()) {
            // 提示数据为空，不发送
             logDebug("sco SendDataToDevice 私有协议：data为空，不发送！")
            return
        }
        // 提示发送私有协议
        logDebug("sco SendDataToDevice 私有协议发送给设备：${toHexString(data)}")
        // 执行发送
        sdkDataCallback?.onReceive(AppRuntime.device(), data, serviceUuid, writeCharUuid)

    }


    // 各命令的结果回调，收到设备对应响应后回调并清空
    private var functionCallback: FunctionResultCallback? = null
    private var audioControlCallback: AudioControlCallback? = null
    private var audioDataCallback: AudioDataCallback? = null
    private var dialogStateCallback: DialogStateCallback? = null
    private var textCallback: TextCallback? = null
    /**
     * 设置 SDK 数据回调
     */
    fun setSdkDataCallback(receivedSdkDataCallBack: ReceivedSdkDataCallback) {
        this.sdkDataCallback = receivedSdkDataCallBack
    }

    /**
     * Unlike setSdkDataCallback, this accepts null, which disconnects the transport so later sends
     * are silently dropped.
     */
    fun setNullableSdkDataCallback(callback: ReceivedSdkDataCallback?) {
        this.sdkDataCallback = callback
    }

    fun getSdkDataCallback(): ReceivedSdkDataCallback? = sdkDataCallback

    /**
     * Only one listener is held; each setEventListener call replaces the previous one.
     */
    private var eventListener: ScoEventListener?=null

    fun setEventListener(callback: ScoEventListener) {
        eventListener = callback
    }


    /**
     * 向设备发送功能状态
     * @param functionType 功能类型
     * @param state 功能状态
     * @param callback 结果回调
     */
    fun sendFunctionState(
        functionType: ScoAIFunctionType,
        state: ScoAIFunctionState,
        callback: FunctionResultCallback? = null
    ) {
        // The callback is stored before the frame is sent, so a fast response still finds it. A
        // second sendFunctionState before the response arrives overwrites it, and only the latest
        // callback is invoked.
        this.functionCallback = callback
        sendToDevice(ScoProtocolEncoder.encodeFunctionState(functionType, state))


    }

    /**
     * 向设备发送音频控制命令
     * @param control 音频控制命令
     * @param codecType 音频编码类型
     * @param callback 结果回调
     */
    fun sendAudioControl(
        control: ScoAIAudioControl,
        codecType: ScoAIAudioCodecType,
        callback: AudioControlCallback? = null
    ) {
        // Same single-slot rule as sendFunctionState: a pending audio-control callback is replaced
        // by the next call.
        this.audioControlCallback = callback
        sendToDevice(ScoProtocolEncoder.encodeAudioControl(control, codecType))
    }

    /**
     * 向设备发送音频数据
     * @param audioData 音频数据
     * @param callback 结果回调
     */
    fun sendAudioData(
        audioData: ByteArray,
        callback: AudioDataCallback? = null
    ) {
        // Each audio chunk replaces the pending data callback, so with back-to-back chunks only
        // the last one's callback fires on the next 43602 response.
        this.audioDataCallback = callback
        sendToDevice(ScoProtocolEncoder.encodeAudioData(audioData))
    }

    /**
     * 向设备发送对话状态
     * @param state 对话状态
     * @param emotion 情绪类型
     * @param callback 结果回调
     */
    fun sendDialogState(
        state: ScoAIDialogState,
        emotion: ScoAIEmotion,
        callback: DialogStateCallback? = null
    ) {
        // Stores the callback in the dialog-state slot; a response with code 43603 resolves it.
        this.dialogStateCallback = callback
        sendToDevice(ScoProtocolEncoder.encodeDialogState(state, emotion))
    }

    /**
     * 向设备发送文本信息
     * @param function 当前功能
     * @param textSource 文本来源
     * @param batteryDisplayType 电量显示类型
     * @param batteryPercentage 电量百分比
     * @param chargingState 充电状态
     * @param weatherType 天气类型
     * @param month 月份
     * @param week 星期
     * @param day 日期
     * @param isAm 是否上午
     * @param hour 小时
     * @param minute 分钟
     * @param text 文本内容
     * @param callback 结果回调
     */
    fun sendText(
        function: ScoCurrentFunction,
        textSource: ScoTextSource,
        batteryDisplayType: Int,
        batteryPercentage: Int,
        chargingState: Int,
        weatherType: Int,
        month: Int,
        week: Int,
        day: Int,
        isAm: Boolean,
        hour: Int,
        minute: Int,
        isRead: Boolean,
        errorCode: Int,
        text: String,
        callback: TextCallback? = null
    ) {
        // All fifteen arguments are forwarded unchanged and in the same order to encodeText, so
        // any change to the parameter order must be mirrored there.
        this.textCallback = callback
        sendToDevice(
            ScoProtocolEncoder.encodeText(
                function,
                textSource,
                batteryDisplayType,
                batteryPercentage,
                chargingState,
                weatherType,
                month,
                week,
                day,
                isAm,
                hour,
                minute,
                isRead,
                errorCode,
                text
            )
        )
    }

    /**
     * 分发响应到对应的回调
     * @param response 解析后的响应对象
     */
    private fun dispatchResponse(response: ScoResponse) {
        // Routes by response code to the slot of the matching send method. A success becomes
        // (true, 0, "Success") and anything else becomes (false, -1, "Failed"). Codes outside
        // 43600 to 43604 invoke no callback, but dispatchEvent still passes them to the listener.
        when (response.code()) {
            // 功能状态
            43600 -> {
                functionCallback?.onResult(
                    response.isSuccess(),
                    if (response.isSuccess()) 0 else -1,
                    if (response.isSuccess()) "Success" else "Failed"
                )
                // Clearing makes each callback one-shot, so a repeated response with the same code
                // finds a null slot and does nothing.
                functionCallback = null
            }

            // 音频控制
            43601 -> {
                audioControlCallback?.onResult(
                    response.isSuccess(),
                    if (response.isSuccess()) 0 else -1,
                    if (response.isSuccess()) "Success" else "Failed"
                )
                audioControlCallback = null
            }

            // 音频数据
            43602 -> {
                audioDataCallback?.onResult(
                    response.isSuccess(),
                    if (response.isSuccess()) 0 else -1,
                    if (response.isSuccess()) "Success" else "Failed"
                )
                audioDataCallback = null
            }

            // 对话状态
            43603 -> {
                dialogStateCallback?.onResult(
                    response.isSuccess(),
                    if (response.isSuccess()) 0 else -1,
                    if (response.isSuccess()) "Success" else "Failed"
                )
                dialogStateCallback = null
            }

            // 文本
            43604 -> {
                textCallback?.onResult(
                    response.isSuccess(),
                    if (response.isSuccess()) 0 else -1,
                    if (response.isSuccess()) "Success" else "Failed"
                )
                textCallback = null
            }

            else -> {
                // 未知命令，不处理
            }
        }
    }

    /**
     * 当从 BLE 接收到数据时调用。
     * 仅处理通知特征的数据，解析为事件（ScoEvent）并通知 eventListener。
     * 响应解析完成后，也会分发到对应的回调。
     * @param data 原始数据
     * @param uuid 特征UUID
     */
    fun onDataReceived(
        data: ByteArray,
        uuid: UUID
    ) {
        // Filters by characteristic so that only notify-channel data is parsed.
        if (uuid == notifyCharUuid) {
            dispatchEvent(protocolParser?.parse(data))
        }

    }


    /**
     * Response events reach the command callback first and the listener second, so a callback sees
     * its result before the listener. A null event or any other subtype falls to the empty else
     * branch.
     */
    private fun dispatchEvent(event: ScoEvent?) {
        when (event) {
            is ScoEvent.ScoAudioEvent -> eventListener?.onAudioEvent(event.data)
            is ScoEvent.ScoStateEvent -> eventListener?.onStateEvent(event.data)
            is ScoEvent.ScoResponseEvent -> {
                // 先分发到回调
                dispatchResponse(event.data)
                // 同时也通知事件监听
                eventListener?.onResponseEvent(event.data)
            }
            is ScoEvent.ScoTextEvent -> eventListener?.onTextEvent(event.text, event.isFinal)
            else -> {}
        }
    }

    private fun logDebug(message: String) {
        Log.d("WelmeDexSco", message)
    }

    private fun toHexString(data: ByteArray): String {
        // Formats each byte as two uppercase hex digits joined by spaces; for example, bytes 10
        // and -1 give "0A FF".
        return data.joinToString(" ") { "%02X".format(it) }
    }

}
