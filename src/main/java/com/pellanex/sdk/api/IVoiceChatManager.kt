/*
 * Voice chat as the app sees it (VoiceChatManager): start and stop a spoken dialog from the phone's
 * microphone, send text and images into a dialog, steer the spoken replies (speed, speaker,
 * interruption, playback start and end) and, through IBluetoothDeviceController, the earbuds.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.req.VcSpeaker

interface IVoiceChatManager {
  /**
   * The earbud side of voice chat: start and stop it on the device, and tell the device when the
   * spoken reply of a dialog starts and stops playing.
   */
  interface IBluetoothDeviceController {
    fun startVoiceChat()
    fun stopVoiceChat(dialogId: Int)
    fun syncPlayTtsToDevice(dialogId: Int)
    fun syncStopPlayTtsToDevice(dialogId: Int)
  }

  fun useDefaultDialogType()
  fun useMultiModalDialogType()
  fun getBluetoothDeviceHandler(): IBluetoothDeviceController
  fun recognizeImageByText(query: String, bytes: ByteArray)
  fun recognizeImageByText(query: String, bytes: ByteArray, isNeedFinishSession: Boolean)
  fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback)
  fun removeVoiceChatCallback(voiceChatCallback: IVoiceChatCallback)
  fun startVoiceChat()
  fun stopVoiceChat()
  fun stop()
  fun interrupt()
  fun setTtsSpeed(ttsSpeed: Float)
  fun setVcSpeaker(speaker: VcSpeaker?)
  fun setMultiTurnEnabled(enabled: Boolean)
  fun audioPlayStart()
  fun audioPlayEnd()
  fun fireImageData(bytes: ByteArray)
  fun prepareUploadImage()
  fun requestByText(query: String?, isNeedTts: Boolean)
  fun getVcSpeakerList(iSpeakerListCallback: ISpeakerListCallback?)
}
