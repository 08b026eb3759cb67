/*
 * Volume intent reply whose fields are all nullable, defaulting to null.
 */
package com.veltenia.joyaudio.doubao.intent.data

data class VolumeIntentResponse (
    val intent: String? = null,
    val query: String? = null,
    val requestId: String? = null,
    val value: VolumeValue? = null
)
