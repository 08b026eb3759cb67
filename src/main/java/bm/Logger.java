/*
 * The SDK's log facade. Every method writes one line to android.util.Log; md5 stands a value (a
 * device id) in a log line by its MD5 hex.
 */
package bm;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class Logger {
    private static final String TAG = "PellanexSdk";

    private Logger() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void print(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static String md5(String value) {
        if (value == null) return "null";
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(value.getBytes())));
        } catch (Exception e) {
            return "";
        }
    }
}
