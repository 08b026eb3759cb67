/*
 * Stand-in for the earbud vendor's constants (not served by any registry): only the members the
 * streaming models call. The position of a value in each array is its bit in a peripheral's
 * capability mask.
 */
package com.jieli.jl_rcsp.constant;

public class RcspConstant {
    /** Video codecs: 0 MJPEG, 1 H.264, 2 H.265. */
    public static final int[] VIDEO_TYPE_ARRAY = {0, 1, 2};
    /** Audio codecs: 0 PCM, 1 Opus, 2 Speex, 3 ADPCM, 4 mSBC, 5 SBC, 6 AAC, 7 MP3. */
    public static final int[] AUDIO_TYPE_ARRAY = {0, 1, 2, 3, 4, 5, 6, 7};
    public static final int[] AUDIO_SAMPLE_RATE_ARRAY = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    public static String printDeviceType(int type) {
        switch (type) {
            case 1:
                return "MIC(1)";
            case 2:
                return "CAMERA(2)";
            default:
                return "UNKNOWN(" + type + ")";
        }
    }

    public static int findArrayIndex(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) return i;
        }
        return -1;
    }
}
