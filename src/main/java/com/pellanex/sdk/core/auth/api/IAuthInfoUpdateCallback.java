/*
 * Result of IAuthApi.updateToken: the renewed auth info, or a failure with no detail.
 */
package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.resp.AuthInfoRes;

public interface IAuthInfoUpdateCallback {
    void onUpdateSuccess(AuthInfoRes authInfoRes);

    void onUpdateFailed();
}
