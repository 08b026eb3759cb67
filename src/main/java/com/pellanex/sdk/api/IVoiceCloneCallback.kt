/*
 * Outcome of a voice clone: the new speaker, usable with IVoiceChatManager.setVcSpeaker, or an
 * error.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.req.VcSpeaker

interface IVoiceCloneCallback {
    fun onSuccess(speaker: VcSpeaker)
    fun onError(code: Int, msg: String)
}
