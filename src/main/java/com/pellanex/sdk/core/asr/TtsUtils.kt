/*
 * Cleans up playback sample-rate and bit-depth inputs, and keeps a small cache of playback
 * parameters keyed by request id. The cache is one static map that all callers share, and every
 * access holds the same lock. It keeps insertion order and drops the earliest entry once an
 * eleventh is added. Null or empty ids are ignored by the get and remove calls.
 */
package com.pellanex.sdk.core.asr

class TtsUtils {

    companion object {

        const val DEFAULT_TTS_BIT = "16bit"
        const val DEFAULT_TTS_SR = 16000

        /**
         * 对输入的播放采样率参数做容错，非正数时使用默认值。
         */
        @JvmStatic
        fun normalizeSampleRate(sr: Int?): Int {
            // Null, 0 and negative rates such as -8000 all fall back to 16000; any positive value
            // is returned unchecked.
            return if (sr != null && sr > 0) {
                sr
            } else {
                DEFAULT_TTS_SR
            }
        }

        /**
         * 对输入的播放位深参数做容错，空值或空白值时使用默认值。
         */
        @JvmStatic
        fun normalizePlayBit(bit: String?): String {
            // Surrounding whitespace is trimmed, so " 24bit " becomes "24bit", while null, "" or "
            // " yield "16bit".
            return bit?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_TTS_BIT
        }

        // Keeps at most the 10 most recently inserted entries
        private val ttsPlayParamMap = object : LinkedHashMap<String, TtsPlayProtocol600001>(16, 0.75f, false) {
            // Runs after each insertion, so an eleventh put drops the earliest-inserted entry and
            // the size never exceeds 10.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TtsPlayProtocol600001>?): Boolean {
                return size > 10
            }
        }
        private val ttsPlayParamLock = Any()

        @JvmStatic
        fun clearTtsPlayParam() {
            synchronized(ttsPlayParamLock) {
                ttsPlayParamMap.clear()
            }
        }

        @JvmStatic
        fun putTtsPlayParam(requestId: String, param: TtsPlayProtocol600001) {
            synchronized(ttsPlayParamLock) {
                // Overwriting an existing requestId keeps that entry's original insertion
                // position, so it can still be evicted first.
                ttsPlayParamMap[requestId] = param
            }
        }

        @JvmStatic
        fun removeTtsPlayParam(requestId: String?) {
            // Empty ids return before locking; an entry stored under "" is therefore only removed
            // by clear or eviction.
            if (requestId.isNullOrEmpty()) return
            synchronized(ttsPlayParamLock) {
                ttsPlayParamMap.remove(requestId)
            }
        }

        @JvmStatic
        fun getTtsPlayParam(requestId: String?): TtsPlayProtocol600001? {
            if (requestId.isNullOrEmpty()) return null
            return synchronized(ttsPlayParamLock) {
                ttsPlayParamMap[requestId]
            }
        }
    }
}
