/*
 * Settings of one SPP session: reconnect backoff and attempt limit, write queue size, how inbound
 * bytes are cut into frames, and how many log lines SppLogger keeps. A frame is
 * [frameHeader][cmd u16][len u16][payload of len][frameTail]; with no header and tail, as by
 * default, each frame is one message as AckDataParser and ScreenCaseDataParser read it.
 */
package com.welmedex.ai.spp

data class SppConfig(
    val reconnectBaseDelay: Long = 1000L,
    val reconnectMaxDelay: Long = 30_000L,
    val autoReconnectEnabled: Boolean = true,
    val maxReconnectAttempts: Int = 5,
    val queueCapacity: Int = 64,
    val frameHeader: ByteArray? = null,
    val frameTail: ByteArray? = null,
    val maxFrameSize: Int = 4096,
    val logCapacity: Int = 500
) {
    companion object {
        @JvmStatic
        fun default(): SppConfig = SppConfig()
    }
}
