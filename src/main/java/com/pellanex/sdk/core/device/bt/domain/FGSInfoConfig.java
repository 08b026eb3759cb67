/*
 * The identity the cloud issued at the last device registration, with its timestamp and nonce.
 */
package com.pellanex.sdk.core.device.bt.domain;

public class FGSInfoConfig {
    public static String sDeviceName;
    public static String sDeviceSecret;
    public static String sProductKey;
    public static String sTimeStamp;
    public static String sonce;
}
