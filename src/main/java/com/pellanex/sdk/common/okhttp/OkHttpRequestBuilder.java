/*
 * Builds one request: URL, headers, and query params (GET), form params and files (multipart POST)
 * or a string body (string POST); build() gives the call to execute.
 */
package com.pellanex.sdk.common.okhttp;

import android.text.TextUtils;

import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.resp.AuthInfoRes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Collects the parts of one HTTP request and, in build, turns them into a RequestCall, whose
 * execute enqueues the request on the client from OkHttpUtils. The kind fixed at construction
 * decides which collected parts build uses. GET puts the params in the query and ignores files and
 * content. POST_STRING sends only the content with its media type. Any other kind sends the params
 * and files as a multipart form. Headers, including the auth and pre-production ones, apply to
 * every kind.
 */
public class OkHttpRequestBuilder {
    static final int GET = 0, POST_FORM = 1, POST_STRING = 2;
    private final int mKind;
    private final Request.Builder mBuilder = new Request.Builder();
    private final Map<String, String> mParams = new LinkedHashMap<>();
    /**
     * Each entry is {part name, file name, File}, and build reads the three back with casts.
     */
    private final List<Object[]> mFiles = new ArrayList<>();
    private String mUrl;
    /**
     * When content is never called, a string POST sends an empty text/plain body.
     */
    private String mContent = "";
    private MediaType mMediaType = MediaType.parse("text/plain;charset=utf-8");

    OkHttpRequestBuilder(int kind) {
        mKind = kind;
    }

    public OkHttpRequestBuilder url(String url) {
        mUrl = url;
        return this;
    }

    public OkHttpRequestBuilder addParams(String name, String value) {
        // Insertion order is kept, and a second value for the same name replaces the first.
        mParams.put(name, value);
        return this;
    }

    public OkHttpRequestBuilder addFile(String name, String fileName, File file) {
        mFiles.add(new Object[]{name, fileName, file});
        return this;
    }

    public OkHttpRequestBuilder addHeader(String name, String value) {
        // A null value is sent as an empty header instead of being passed to OkHttp, which rejects
        // nulls. Headers with the same name accumulate instead of replacing each other.
        mBuilder.addHeader(name, value == null ? "" : value);
        return this;
    }

    /** The signed auth headers that the cloud service checks. */
    public OkHttpRequestBuilder addCommonHeaders(AuthInfoRes authInfoRes) {
        return addHeader("appId", authInfoRes.getAppId())
                .addHeader("token", authInfoRes.getToken())
                .addHeader("productKey", authInfoRes.getProductKey())
                .addHeader("deviceName", authInfoRes.getDeviceName())
                .addHeader("timestamp", authInfoRes.getTimestamp())
                .addHeader("sign", authInfoRes.getBusinessSign())
                .addHeader("signMethod", authInfoRes.getSignMethod());
    }

    /** Routes the request to the pre-production environment named by NetworkConstants.PPE_ENV, if any. */
    public OkHttpRequestBuilder addPpeHeadersIfNeeded() {
        // isEmpty is true for both null and "", so the two headers are added together or not at
        // all.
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
        if (mKind == GET) {
            HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder();
            for (Map.Entry<String, String> e : mParams.entrySet()) url.addQueryParameter(e.getKey(), e.getValue());
            return new RequestCall(mBuilder.url(url.build()).get().build());
        }
        mBuilder.url(mUrl);
        if (mKind == POST_STRING) return new RequestCall(mBuilder.post(RequestBody.create(mContent, mMediaType)).build());
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : mParams.entrySet()) form.addFormDataPart(e.getKey(), e.getValue());
        // Files follow the text fields, each as an application/octet-stream part that is read from
        // its File when the body is written.
        for (Object[] f : mFiles) {
            form.addFormDataPart((String) f[0], (String) f[1], RequestBody.create((File) f[2], MediaType.parse("application/octet-stream")));
        }
        return new RequestCall(mBuilder.post(form.build()).build());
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
                    // Network failures reach onError with id 0, the same id that every callback
                    // call gets here.
                    callback.onError(call, e, 0);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    T result;
                    try {
                        // A parse failure goes to onError and skips onResponse. onResponse runs
                        // outside the try, so an exception it throws is not turned into an onError
                        // call.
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
