/*
 * Receives what OpusEncoderBridge's decode task makes of each fed Opus packet: 16-bit
 * little-endian PCM, or an error code with its message when a packet cannot be decoded.
 */
package callback

interface OpusDecodeCallback {
    fun onDecodedData(pcmData: ByteArray)

    fun onError(code: Int, message: String)
}
