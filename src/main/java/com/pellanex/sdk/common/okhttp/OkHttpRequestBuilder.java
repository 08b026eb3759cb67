/*
 * Builds one request: URL, headers and a string body; build() gives the call to execute.
 */
package com.pellanex.sdk.common.okhttp;

import android.text.TextUtils;

import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.core.network.NetworkConstants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpRequestBuilder {
    private final Request.Builder mBuilder = new Request.Builder();
    private String mContent = "";
    private MediaType mMediaType = MediaType.parse("text/plain;charset=utf-8");

    public OkHttpRequestBuilder url(String url) {
        mBuilder.url(url);
        return this;
    }

    public OkHttpRequestBuilder addHeader(String name, String value) {
        mBuilder.addHeader(name, value == null ? "" : value);
        return this;
    }

    /** Routes the request to the pre-production environment named by NetworkConstants.PPE_ENV, if any. */
    public OkHttpRequestBuilder addPpeHeadersIfNeeded() {
        if (!TextUtils.isEmpty(NetworkConstants.PPE_ENV)) {
            addHeader("x-use-ppe", "1");
            addHeader("x-tt-env", NetworkConstants.PPE_ENV);
        }
        return this;
    }

    public OkHttpRequestBuilder content(String content) {
        mContent = content;
        return this;
    }

    public OkHttpRequestBuilder mediaType(MediaType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(mBuilder.post(RequestBody.create(mContent, mMediaType)).build());
    }

    public static class RequestCall {
        private final Request mRequest;

        RequestCall(Request request) {
            mRequest = request;
        }

        /** Runs the call on OkHttp's dispatcher and reports to callback on that thread. */
        public <T> void execute(Callback<T> callback) {
            OkHttpUtils.getInstance().getOkHttpClient().newCall(mRequest).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(call, e, 0);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    T result;
                    try {
                        result = callback.parseNetworkResponse(response, 0);
                    } catch (Exception e) {
                        callback.onError(call, e, 0);
                        return;
                    }
                    callback.onResponse(result, 0);
                }
            });
        }
    }
}
