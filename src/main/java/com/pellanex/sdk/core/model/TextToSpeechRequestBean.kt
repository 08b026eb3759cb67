/*
 * Describes the JSON body of a text-to-speech request as nested user, audio and request objects.
 * The serialized names map camelCase properties to keys such as voice_type, speed_ratio and reqid.
 */
package com.pellanex.sdk.core.model

import com.google.gson.annotations.SerializedName

data class TextToSpeechRequestBean(
    @SerializedName("user") val user: User,
    @SerializedName("audio") val audio: Audio,
    @SerializedName("request") val request: Request
) {
    data class User(
        @SerializedName("uid") val uid: String
    )

    /**
     * Values are sent as given; nothing here checks the encoding, rate or speed ratio.
     */
    data class Audio(
        @SerializedName("voice_type") val voiceType: String,
        @SerializedName("encoding") val encoding: String,
        @SerializedName("speed_ratio") val speedRatio: Float,
        @SerializedName("rate") val rate: Int

    )

    data class Request(
        @SerializedName("reqid") val reqid: String,
        @SerializedName("text") val text: String,
        @SerializedName("operation") val operation: String
    )
}
