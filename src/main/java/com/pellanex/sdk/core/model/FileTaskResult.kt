/*
 * Holds the result of a file speech-recognition job as read by Gson, including the text, summary
 * and timed pieces. Speaker numbers come only through the hand-written deserializer, and Gson uses
 * it only when it is registered for AudioPiece.
 */
package com.pellanex.sdk.core.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * 创建ASR文件语音识别作业结果
 *
 */
data class FileTaskResult(
    @SerializedName("code") val code: Int,
    @SerializedName("msg") val msg: String,
    @SerializedName("taskId") val taskId: String,
    @SerializedName("requestId") val requestId: String,
    @SerializedName("text") val text: String,
    @SerializedName("summary") val summary: String,
    @SerializedName("pieces") val pieces: List<AudioPiece>
) {
    data class AudioPiece(
        @SerializedName("text") val text: String,
        @SerializedName("start_time") val startTime: Long,
        @SerializedName("end_time") val endTime: Long,
        @Transient val speaker: Int = -1,
    ) {
        /**
         * Maps start_time and end_time directly and reads speaker from the nested additions
         * object. {"text":"hi","start_time":0,"end_time":1200,"additions":{"speaker":2}} gives
         * AudioPiece("hi", 0, 1200, 2). A missing key or a missing additions object throws instead
         * of falling back to -1.
         */
        class Deserializer : JsonDeserializer<AudioPiece> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): AudioPiece {
                val jsonObject = json.asJsonObject

                return AudioPiece(
                    text = jsonObject.get("text").asString,
                    startTime = jsonObject.get("start_time").asLong,
                    endTime = jsonObject.get("end_time").asLong,
                    speaker = jsonObject.getAsJsonObject("additions").get("speaker").asInt
                )
            }
        }
    }
}
