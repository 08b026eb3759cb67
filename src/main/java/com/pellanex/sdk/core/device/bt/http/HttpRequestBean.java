/*
 * An HTTP request a device asks the app to make for it (command 67), with the id of the device's
 * message, under which the answer goes back.
 */
package com.pellanex.sdk.core.device.bt.http;

import java.util.Map;

public class HttpRequestBean {
    private int id;
    private String method;
    private String url;
    private Map<String, String> headers;
    private String body;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getMethod() { return method; }
    public String getUrl() { return url; }
    public Map<String, String> getHeaders() { return headers; }
    public String getBody() { return body; }

    @Override
    public String toString() {
        return "HttpRequestBean{id=" + id + ", method=" + method + ", url=" + url + ", headers=" + headers + "}";
    }
}
