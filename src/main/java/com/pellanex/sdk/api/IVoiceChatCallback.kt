/*
 * What a voice chat reports: errors, the recognised speech, the reply text and its speech (with
 * its sample rate), an intent the cloud found, the connection opening and state changes. The
 * two-argument onStateChange names the dialog; by default it passes the state on alone.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.core.model.VoiceChatIntent

interface IVoiceChatCallback {
  fun onError(code: Int, msg: String?)
  fun onIntent(intent: VoiceChatIntent?, dialogId: Int, rawMessage: String?)
  fun onAsr(id: Int, finished: Boolean, text: String?)
  fun onAudioFileSave(path: String?)
  fun onOpen()
  fun onStateChange(state: String?)
  fun onStateChange(dialogId: Int, state: String) {
    onStateChange(state)
  }
  fun onResponse(id: Int, finished: Boolean, text: String?)
  fun onSpeech(index: Int, diaId: Int, sampleRate: Int, data: ByteArray?)
  fun onTtsSampleRate(dialogId: Int, sampleRate: Int)
}
