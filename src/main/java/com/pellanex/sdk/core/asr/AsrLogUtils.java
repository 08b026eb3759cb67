/*
 * Log lines of the speech and device paths that carry a number.
 */
package com.pellanex.sdk.core.asr;

import bm.Logger;

public class AsrLogUtils {
    public static void logInt(String msg, int value, String tag) {
        Logger.i(tag, msg + value);
    }
}
