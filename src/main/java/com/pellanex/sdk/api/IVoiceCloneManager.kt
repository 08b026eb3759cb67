/*
 * Voice cloning as the app sees it (VoiceCloneManager): the text the user reads aloud, then a
 * recording of it that the cloud turns into a speaker.
 */
package com.pellanex.sdk.api

interface IVoiceCloneManager {
    fun getVoiceCloneText(): String
    fun setVoiceCloneCallback(callback: IVoiceCloneCallback)
    fun startVoiceClone()
    fun stopVoiceClone()
}
