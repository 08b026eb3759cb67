/*
 * The cloud's answer to a token request: the token, when it expires (ms) and the app id.
 */
package com.pellanex.sdk.core.auth.model;

public class GetTokenResponseBean {
    private String token;
    private long expireTime;
    private String appId;

    public String getToken() { return token; }
    public long getExpireTime() { return expireTime; }
    public String getAppId() { return appId; }

    @Override
    public String toString() {
        return "GetTokenResponseBean{tokenNull=" + (token == null) + ", expireTime=" + expireTime + ", appId=" + appId + "}";
    }
}
