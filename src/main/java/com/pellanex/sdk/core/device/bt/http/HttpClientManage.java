/*
 * Makes the HTTP requests a device asks for (command 67) and sends each answer back under the
 * request's message id, as data type 1 and UTF-8 JSON {code, body} (code -1 and the error text when
 * the request failed). NetworkConstants.CUSTOM_DOMAIN, when set, replaces the URL's scheme and host.
 */
package com.pellanex.sdk.core.device.bt.http;

import android.text.TextUtils;

import bm.JsonUtils;
import bm.Logger;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.network.NetworkConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientManage {
    private static final String TAG = "HttpClientManage";
    private static final HttpClientManage INSTANCE = new HttpClientManage();

    public static HttpClientManage getInstance() {
        return INSTANCE;
    }

    /**
     * Returns once the call is queued; the answer is sent later from OkHttp's callback thread, or
     * at once when the URL does not parse.
     */
    public void requestHttp(HttpRequestBean bean) {
        HttpUrl url = HttpUrl.parse(bean.getUrl());
        if (url != null && !TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN)) {
            HttpUrl domain = HttpUrl.parse(NetworkConstants.CUSTOM_DOMAIN);
            // Path and query stay; scheme, host and port come from the custom domain, whose port
            // is its scheme's default (443 for https) when it names none.
            url = url.newBuilder().scheme(domain.scheme()).host(domain.host()).port(domain.port()).build();
        }
        // An unparseable request URL is answered with code -1 and no call is made.
        if (url == null) {
            answer(bean, -1, "bad url: " + bean.getUrl());
            return;
        }
        String contentType = null;
        Request.Builder builder = new Request.Builder().url(url);
        if (bean.getHeaders() != null) {
            for (Map.Entry<String, String> header : bean.getHeaders().entrySet()) {
                // header() replaces an earlier value of the same name; the Content-Type value is
                // also kept to type the body.
                builder.header(header.getKey(), header.getValue());
                if (header.getKey().equalsIgnoreCase("Content-Type")) contentType = header.getValue();
            }
        }
        RequestBody body = bean.getBody() == null ? null
                : RequestBody.create(bean.getBody(), contentType == null ? null : MediaType.parse(contentType));
        // A missing method means GET, and "post" becomes "POST"; OkHttp's method() throws before
        // queueing for a GET with a body or a POST without one.
        String method = bean.getMethod() == null ? "GET" : bean.getMethod().toUpperCase();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(builder.method(method, body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null message becomes the text "null".
                answer(bean, -1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every status, 4xx and 5xx included, is passed on with its code rather than as an
                // error.
                answer(bean, response.code(), response.body() == null ? "" : response.body().string());
            }
        });
    }

    private void answer(HttpRequestBean bean, int code, String body) {
        Logger.i(TAG, "answer--" + bean.getId() + "--" + code);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("body", body);
        // For example code 200 and body "ok" give byte 1 followed by the UTF-8 JSON; BleMsgManager
        // splits it if it exceeds a frame.
        byte[] datas = BleMsgManager.withDataType(1, JsonUtils.toJson(answer).getBytes(StandardCharsets.UTF_8));
        // Goes to the initialised device with the answer flag set and the request's id as message
        // id.
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(BleMsgManager.getInstance().getInitDevice(), 67, bean.getId(), datas);
    }
}
