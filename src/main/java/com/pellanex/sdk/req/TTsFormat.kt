/*
 * Audio format of synthesised speech, with the name sent as ttsAudioFormat.
 */
package com.pellanex.sdk.req

enum class TTsFormat(val type: String) {
    MP3("mp3"),
}
