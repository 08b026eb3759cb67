/*
 * Debug lines built from a StringBuilder or String prefix and one value, written through bm.Logger.
 */
package com.pellanex.sdk;

import bm.Logger;

/**
 * Logs one info line per call through Logger.i, made of the prefix followed by the value as text,
 * so a null value shows as "null". The StringBuilder forms append the value into the caller's
 * builder, and the builder keeps that text afterwards, so reusing a builder repeats earlier
 * values. The String forms leave the prefix unchanged.
 */
public final class DebugLogger {
    private DebugLogger() {
    }

    public static void appendAndLog(StringBuilder prefix, Object value, String tag) {
        Logger.i(tag, prefix.append(value).toString());
    }

    public static void logAppended(StringBuilder prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    public static void log(StringBuilder prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    public static void logWithPrefix(String prefix, Object value, String tag) {
        Logger.i(tag, prefix + value);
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
