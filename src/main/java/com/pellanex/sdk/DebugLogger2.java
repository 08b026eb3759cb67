/*
 * Debug lines built from a String prefix and one value, written through bm.Logger.
 */
package com.pellanex.sdk;

import bm.Logger;

public final class DebugLogger2 {
    private DebugLogger2() {
    }

    public static void concatAndLog(String prefix, Object value, String tag) {
        Logger.i(tag, prefix + value);
    }

    public static void logConcat(String prefix, Object value, String tag) {
        concatAndLog(prefix, value, tag);
    }

    public static void log(String prefix, Object value, String tag) {
        concatAndLog(prefix, value, tag);
    }
}
