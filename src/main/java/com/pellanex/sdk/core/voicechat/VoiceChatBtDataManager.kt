/*
 * The earbud side of voice chat, over BLE command 74 (CMD_VOICE_CHAT) with the device that
 * completed init. To the device: start (data type 1), stop (2), reply playback start (3) and stop
 * (4), the last three with the dialog id (4 bytes, big-endian). From the device (handMsg, fed by
 * BtMsgReceiverHandler) the same types: its own start and stop drive VoiceChatManager's
 * startVoiceChat and stopVoiceChat, its playback start and end drive audioPlayStart and
 * audioPlayEnd, so the idle timeout counts from the end of the earbud's playback.
 */
package com.pellanex.sdk.core.voicechat

import bm.Logger
import com.pellanex.sdk.SdkHolder
import com.pellanex.sdk.business.VoiceChatManager
import com.pellanex.sdk.common.utils.ByteTools
import com.pellanex.sdk.core.device.bt.BleMsgManager
import com.pellanex.sdk.core.device.bt.entity.BleData

class VoiceChatBtDataManager private constructor() {

  fun startVoiceChat() = send(TYPE_START, ByteArray(0))

  fun stopVoiceChat(dialogId: Int) = send(TYPE_STOP, ByteTools.int2Bytes(dialogId, 4))

  fun startPlayAudio(dialogId: Int) = send(TYPE_PLAY_START, ByteTools.int2Bytes(dialogId, 4))

  fun stopPlayAudio(dialogId: Int) = send(TYPE_PLAY_STOP, ByteTools.int2Bytes(dialogId, 4))

  fun handMsg(bleData: BleData) {
    val manager = VoiceChatManager.getInstance(SdkHolder.getInstance().getContext())
    when (val type = bleData.blePayload.dataType) {
      TYPE_START -> manager.startVoiceChat()
      TYPE_STOP -> manager.stopVoiceChat()
      TYPE_PLAY_START -> manager.audioPlayStart()
      TYPE_PLAY_STOP -> manager.audioPlayEnd()
      else -> Logger.i(TAG, "handMsg: unknown data type $type")
    }
  }

  private fun send(type: Int, data: ByteArray) {
    val device = BleMsgManager.getInstance().initDevice
    if (device == null) {
      Logger.i(TAG, "no initialised device, voice chat type $type not sent")
      return
    }
    BleMsgManager.getInstance().sendRequestMsgNoEncryption(device, CMD_VOICE_CHAT, type, data)
  }

  companion object {
    private const val TAG = "VoiceChatBtDataManager"
    private const val CMD_VOICE_CHAT = 74
    private const val TYPE_START = 1
    private const val TYPE_STOP = 2
    private const val TYPE_PLAY_START = 3
    private const val TYPE_PLAY_STOP = 4

    @Volatile
    private var instance: VoiceChatBtDataManager? = null

    @JvmStatic
    fun getInstance(): VoiceChatBtDataManager {
      return instance ?: synchronized(this) {
        instance ?: VoiceChatBtDataManager().also { instance = it }
      }
    }
  }
}
