/*
 * The auth values that signed cloud requests carry in their headers: token, app id, device
 * identity, the business sign with its timestamp and method, and when the token expires.
 */
package com.pellanex.sdk.resp;

public class AuthInfoRes {
    private long expireTime;
    private String token;
    private String appId;
    private String productKey;
    private String deviceName;
    private String businessSign;
    private String timestamp;
    private String signMethod;

    public long getExpireTime() { return expireTime; }
    public void setExpireTime(long expireTime) { this.expireTime = expireTime; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getProductKey() { return productKey; }
    public void setProductKey(String productKey) { this.productKey = productKey; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getBusinessSign() { return businessSign; }
    public void setBusinessSign(String businessSign) { this.businessSign = businessSign; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public String getSignMethod() { return signMethod; }
    public void setSignMethod(String signMethod) { this.signMethod = signMethod; }
}
