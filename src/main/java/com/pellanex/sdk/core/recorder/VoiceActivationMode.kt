/*
 * How a recorder reports voice activity: TYPE_VAD_ACTIVATED_START_END reports both the start and
 * the end of speech to the VAD listener.
 */
package com.pellanex.sdk.core.recorder

enum class VoiceActivationMode {
    TYPE_VAD_ACTIVATED_START_END
}
