/*
 * The cloud's answer to a device registration: the device's identity and its issued secret.
 */
package com.pellanex.sdk.core.auth.model;

public class DeviceRegisterRespBean {
    private String productKey;
    private String deviceName;
    private String deviceSecret;

    public String getProductKey() { return productKey; }
    public String getDeviceName() { return deviceName; }
    public String getDeviceSecret() { return deviceSecret; }

    @Override
    public String toString() {
        return "DeviceRegisterRespBean{productKey=" + productKey + ", deviceName=" + deviceName
                + ", secretEmpty=" + (deviceSecret == null || deviceSecret.isEmpty()) + "}";
    }
}
