/*
 * Stand-in for the earbud vendor's formatting and time helper (not served by any registry): only
 * the members the streaming models call. A frame time travels as an unsigned 32-bit count of
 * milliseconds.
 */
package com.jieli.jl_rcsp.util;

public class RcspUtil {

    public static String formatInt(int value) {
        return value + "(0x" + Integer.toHexString(value).toUpperCase() + ")";
    }

    public static String formatTime(long time) {
        return time + "ms";
    }

    public static long intToTimeV1(int value) {
        return value & 0xFFFFFFFFL;
    }

    public static int timeToInt(long time) {
        return (int) time;
    }
}
