/*
 * Answer to IVoiceChatManager.getVcSpeakerList: the speakers the cloud offers, or an error.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.req.VcSpeaker

interface ISpeakerListCallback {
  fun onSpeakerList(speakers: List<VcSpeaker>)
  fun onError(code: Int, msg: String?)
}
