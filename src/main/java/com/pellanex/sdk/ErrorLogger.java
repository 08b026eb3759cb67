/*
 * Error lines: a StringBuilder prefix, the throwable's message and its stack trace.
 */
package com.pellanex.sdk;

import android.util.Log;

public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(Throwable e, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(e == null ? null : e.getMessage()).toString(), e);
    }

    public static void logError(Throwable e, StringBuilder prefix, String tag) {
        log(e, prefix, tag);
    }

    public static void logException(Throwable e, StringBuilder prefix, String tag) {
        log(e, prefix, tag);
    }
}
