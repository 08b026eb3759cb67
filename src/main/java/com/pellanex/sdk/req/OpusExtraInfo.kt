/*
 * Opus packet sizes sent with a recognition start when the audio is Opus in "raw" format, and
 * whether the server is to decode it.
 */
package com.pellanex.sdk.req

class OpusExtraInfo {
    var opusInputPackageSize: Int = 0
    var opusOutputPackageSize: Int = 0
    var isDecodeOpus: Boolean = false
}
