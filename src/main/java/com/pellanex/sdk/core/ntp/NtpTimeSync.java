/*
 * The SDK's clock for token expiry and request timestamps, in ms. Nothing in the SDK runs a time
 * sync, so the adjusted time is the system time.
 */
package com.pellanex.sdk.core.ntp;

public class NtpTimeSync {
    public static long getAdjustedTime() {
        return System.currentTimeMillis();
    }
}
