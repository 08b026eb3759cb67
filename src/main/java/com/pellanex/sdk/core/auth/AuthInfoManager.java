/*
 * Hands the current auth info to a request. Callers pass their context or the auth manager; both
 * stand for the SDK's one AuthApiImpl. A token that has not expired is handed on with the current
 * business sign; otherwise AuthApiImpl.updateToken renews the sign (or reconnects the device) and
 * reports through the callback. handleUnauthorized marks the token expired when the cloud refused
 * a connection with 401, so the next getAuthInfo renews it.
 */
package com.pellanex.sdk.core.auth;

import android.text.TextUtils;

import com.pellanex.sdk.SdkHolder;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;

import okhttp3.Response;

public class AuthInfoManager {
    public static void getAuthInfo(Object caller, IAuthInfoGetCallback callback) {
        AuthApiImpl authApi = AuthApiImpl.getInstance(SdkHolder.getInstance().getContext());
        if (!TextUtils.isEmpty(AuthApiImpl.token) && AuthApiImpl.expireTime > NtpTimeSync.getAdjustedTime()) {
            callback.onAuthInfoLoad(authApi.currentAuthInfo());
            return;
        }
        authApi.updateToken(new IAuthInfoUpdateCallback() {
            @Override
            public void onUpdateSuccess(AuthInfoRes authInfoRes) {
                callback.onAuthInfoLoad(authInfoRes);
            }

            @Override
            public void onUpdateFailed() {
                callback.onLoadFailed();
            }
        });
    }

    public static void handleUnauthorized(Object caller, AuthInfoRes authInfoRes, Throwable t, Response response) {
        if (response != null && response.code() == 401) AuthApiImpl.expireTime = 0;
    }
}
