/*
 * Metadata carried in a bridge message's meta field: page id, timestamp and source, mapped to JSON
 * by Gson through the serialized names. The no-argument constructor lets Gson build an instance
 * before filling its fields. Because the timestamp is a primitive long, a JSON message without it
 * reads as 0 rather than null.
 */
package com.pellanex.sdk.jsbridge.model;

import com.google.gson.annotations.SerializedName;

/**
 * Bridge 消息元数据
 */
public class BridgeMeta {
    
    @SerializedName("pageId")
    private String pageId;
    
    @SerializedName("timestamp")
    private long timestamp;
    
    @SerializedName("source")
    private String source;
    
    /**
     * 构造函数
     */
    public BridgeMeta() {}
    
    /**
     * 构造函数
     * @param pageId 页面 ID
     * @param timestamp 时间戳
     * @param source 来源
     */
    public BridgeMeta(String pageId, long timestamp, String source) {
        this.pageId = pageId;
        this.timestamp = timestamp;
        this.source = source;
    }
    
    /**
     * 获取页面 ID
     */
    public String getPageId() {
        return pageId;
    }
    
    /**
     * 设置页面 ID
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
    
    /**
     * 获取时间戳
     */
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * 设置时间戳
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * 获取来源
     */
    public String getSource() {
        return source;
    }
    
    /**
     * 设置来源
     */
    public void setSource(String source) {
        this.source = source;
    }
}
