/*
 * Gson-mapped envelope for messages between native code and the H5 page, in both directions. One
 * class carries the fields of all four message types, and each message fills only those its type
 * needs; the rest stay null. The serialized names fix the JSON keys, so renaming a Java field
 * keeps the protocol unchanged, but editing a SerializedName value changes the wire format.
 */
package com.pellanex.sdk.jsbridge.model;

import com.google.gson.annotations.SerializedName;

/**
 * JSBridge 统一通信结构
 * 用于原生与 H5 之间的双向通信
 */
public class BridgeMessage {
    
    // 协议版本常量
    public static final String PROTOCOL_VERSION = "1.0";
    /**
     * Client identifier constant, published next to the protocol version.
     */
    public static final String CLIENT_NAME = "nv_android";
    
    // Header fields
    @SerializedName("version")
    private String version;
    
    /**
     * Holds one of the TYPE_* values.
     */
    @SerializedName("type")
    private String type; // request / response / event / globalEvent
    
    /**
     * Links a response to the request that carried the same id.
     */
    @SerializedName("callbackId")
    private String callbackId;
    
    // Meta fields
    @SerializedName("meta")
    private BridgeMeta meta;
    
    // Request specific fields
    @SerializedName("method")
    private String method;
    
    /**
     * Declared as Object, so Gson reads JSON objects into maps, arrays into lists and numbers into
     * Double.
     */
    @SerializedName("params")
    private Object params;
    
    // Response/Event specific fields
    @SerializedName("code")
    private Integer code;
    
    @SerializedName("message")
    private String message;
    
    @SerializedName("data")
    private Object data;
    
    /**
     * Event name, used by event and globalEvent messages.
     */
    @SerializedName("event")
    private String event;
    
    // Type constants
    public static final String TYPE_REQUEST = "request";
    public static final String TYPE_RESPONSE = "response";
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_GLOBAL_EVENT = "globalEvent";
    
    /**
     * 构造函数
     */
    public BridgeMessage() {}
    
    // ==================== Getters ====================
    
    public String getVersion() {
        return version;
    }
    
    public String getType() {
        return type;
    }
    
    public String getCallbackId() {
        return callbackId;
    }
    
    public BridgeMeta getMeta() {
        return meta;
    }
    
    public String getMethod() {
        return method;
    }
    
    public Object getParams() {
        return params;
    }
    
    public Integer getCode() {
        return code;
    }
    
    public String getMessage() {
        return message;
    }
    
    public Object getData() {
        return data;
    }
    
    public String getEvent() {
        return event;
    }
    
    // ==================== Setters ====================
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
    
    public void setMeta(BridgeMeta meta) {
        this.meta = meta;
    }
    
    public void setMethod(String method) {
        this.method = method;
    }
    
    public void setParams(Object params) {
        this.params = params;
    }
    
    public void setCode(Integer code) {
        this.code = code;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setData(Object data) {
        this.data = data;
    }
    
    public void setEvent(String event) {
        this.event = event;
    }
}
