/*
 * Carries the volume as a nullable String, so callers must parse it.
 */
package com.veltenia.joyaudio.doubao.intent.data

data class VolumeValue (
    //音量数值
    val volume: String? = null
)
