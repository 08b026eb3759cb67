/*
 * Holds what the SDK's parts share: the application context given to init, and the one auth
 * manager (AuthApiImpl), which is also the auth config that AuthInfoManager reads.
 */
package com.pellanex.sdk;

import android.content.Context;

import com.pellanex.sdk.core.auth.AuthApiImpl;

public final class SdkHolder {
    private static final SdkHolder INSTANCE = new SdkHolder();
    private Context mContext;

    private SdkHolder() {
    }

    public static SdkHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public AuthApiImpl getAuthManager() {
        return AuthApiImpl.getInstance(mContext);
    }

    public AuthApiImpl getAuthConfig() {
        return getAuthManager();
    }
}
