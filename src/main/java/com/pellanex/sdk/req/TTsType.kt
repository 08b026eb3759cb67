/*
 * How synthesised speech is delivered, with the value sent as ttsType.
 */
package com.pellanex.sdk.req

enum class TTsType(val value: String) {
    STREAM("stream"),
}
