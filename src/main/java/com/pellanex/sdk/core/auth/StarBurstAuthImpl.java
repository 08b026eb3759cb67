/*
 * The cloud side of device auth. registerDevice registers a device and gets its device secret;
 * getTokenInfo gets a token for a registered device. Both post JSON {productKey, deviceName,
 * timestamp, signMethod, sign}, where sign is the HMAC named by signMethod (e.g. "hmacsha1") of
 * "productKey=..&deviceName=..&timestamp=.." keyed by the given secret. NetworkConstants.CUSTOM_DOMAIN
 * replaces the default host.
 */
package com.pellanex.sdk.core.auth;

import android.text.TextUtils;

import bm.JsonUtils;
import bm.Logger;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.common.utils.SignUtils;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.network.NetworkConstants;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Holds no per-request state, so the one shared instance can serve concurrent calls; each call
 * signs, posts and reports once through its own callback.
 */
public class StarBurstAuthImpl {
    private static final String TAG = "StarBurstAuthImpl";
    private static final String DEFAULT_HOST = "https://ainf.tis.cn-beijing.volces.com";
    private static final StarBurstAuthImpl INSTANCE = new StarBurstAuthImpl();

    public static StarBurstAuthImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The timestamp string is signed and sent exactly as given, and secret keys the HMAC; the
     * parsed answer or the error text goes to callback.
     */
    public void registerDevice(String productKey, String deviceName, String timeStamp, String secret, String signMethod,
                               IDeviceRegisterCallback callback) {
        post("/starburst/auth/device/register", productKey, deviceName, timeStamp, secret, signMethod,
                DeviceRegisterRespBean.class, new Result<DeviceRegisterRespBean>() {
                    @Override
                    public void onSuccess(DeviceRegisterRespBean bean) {
                        callback.onDeviceRegisterSuccess(bean);
                    }

                    @Override
                    public void onFailed(String error) {
                        callback.onDeviceRegisterFailed(error);
                    }
                });
    }

    /**
     * Keyed by the device secret; the long timestamp becomes its decimal string once, so the
     * signed content and the body field carry the same text.
     */
    public void getTokenInfo(String productKey, String deviceName, String deviceSecret, String signMethod, long timestamp,
                             TokenReceivedCallback callback) {
        post("/starburst/auth/device/token", productKey, deviceName, String.valueOf(timestamp), deviceSecret, signMethod,
                GetTokenResponseBean.class, new Result<GetTokenResponseBean>() {
                    @Override
                    public void onSuccess(GetTokenResponseBean bean) {
                        callback.onTokenReceived(bean);
                    }

                    @Override
                    public void onFailed(String error) {
                        callback.onTokenReceivedFailed(error);
                    }
                });
    }

    /**
     * Lets post stay generic over the two answer types while each public method adapts it to its
     * own callback interface.
     */
    private interface Result<T> {
        void onSuccess(T bean);

        void onFailed(String error);
    }

    private <T> void post(String path, String productKey, String deviceName, String timestamp, String secret,
                          String signMethod, Class<T> type, Result<T> result) {
        // Values are joined unescaped in this fixed order, and the same raw strings go into the
        // body, so the sign covers exactly what is sent.
        String content = "productKey=" + productKey + "&deviceName=" + deviceName + "&timestamp=" + timestamp;
        JSONObject body = new JSONObject();
        // JSONObject.put declares a checked exception and the sign step can throw too, so all body
        // building sits in one try.
        try {
            // The JCA algorithm name comes from signMethod: "hmacsha1" drops its first four
            // characters to "sha1", upper-cased to "SHA1", giving "HmacSHA1"; a null signMethod or
            // one shorter than four characters throws here and ends as a sign error.
            body.put("productKey", productKey).put("deviceName", deviceName).put("timestamp", timestamp)
                    .put("signMethod", signMethod)
                    .put("sign", SignUtils.hmac("Hmac" + signMethod.substring(4).toUpperCase(), secret, content));
        } catch (Exception e) {
            result.onFailed("sign error: " + e.getMessage());
            // Returning here means no request is made after a failed sign.
            return;
        }
        String host = TextUtils.isEmpty(NetworkConstants.CUSTOM_DOMAIN) ? DEFAULT_HOST : NetworkConstants.CUSTOM_DOMAIN;
        OkHttpUtils.postString()
                .url(host + path)
                .addPpeHeadersIfNeeded()
                .content(body.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new Callback<T>() {
                    @Override
                    public T parseNetworkResponse(Response response, int id) throws Exception {
                        // An OkHttp body can be read only once, so the text is kept for both the
                        // error message and the parse; a missing body counts as empty.
                        String json = response.body() == null ? "" : response.body().string();
                        // Any status outside 200 to 299 becomes an exception whose message holds
                        // the code and the body, for example "HTTP 401: ...".
                        if (!response.isSuccessful()) throw new Exception("HTTP " + response.code() + ": " + json);
                        return JsonUtils.fromJson(json, type);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Only the exception message reaches the caller, and it can be null.
                        Logger.i(TAG, path + " failed: " + e.getMessage());
                        result.onFailed(e.getMessage());
                    }

                    @Override
                    public void onResponse(T response, int id) {
                        result.onSuccess(response);
                    }
                });
    }
}
