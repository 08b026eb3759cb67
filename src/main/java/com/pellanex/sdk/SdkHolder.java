/*
 * Holds what the SDK's parts share: the application context given to init, and the one auth
 * manager (AuthApiImpl), which is also the client API and the auth config that AuthInfoManager reads, and the one
 * microphone recorder (StarburstAudioRecorder, made by init), which also carries the record config.
 */
package com.pellanex.sdk;

import android.content.Context;

import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.StarburstAudioRecorder;

public final class SdkHolder {
    private static final SdkHolder INSTANCE = new SdkHolder();
    private Context mContext;
    private BaseAudioRecorder mRecorder;

    private SdkHolder() {
    }

    public static SdkHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        AiAgentSdk.getInstance().setAgent(AliAgentImpl.getInstance());
        if (mRecorder == null) {
            mRecorder = new StarburstAudioRecorder(mContext);
        }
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

    public AuthApiImpl getClientApi() {
        return getAuthManager();
    }

    public BaseAudioRecorder getRecorder() {
        return mRecorder;
    }

    public BaseAudioRecorder getAudioRecorder() {
        return getRecorder();
    }

    public BaseAudioRecorder getRecordConfig() {
        return getRecorder();
    }
}
