/*
 * The SDK's one OkHttpClient and the entry to its request builders.
 */
package com.pellanex.sdk.common.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpUtils INSTANCE = new OkHttpUtils();
    private final OkHttpClient mOkHttpClient = new OkHttpClient();

    public static OkHttpUtils getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /** A POST whose body is a string of the given media type. */
    public static OkHttpRequestBuilder postString() {
        return new OkHttpRequestBuilder();
    }
}
