/*
 * Result of StarBurstAuthImpl.getTokenInfo: the parsed token answer, or the failure's error text.
 */
package com.pellanex.sdk.core.auth.callback;

import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;

public interface TokenReceivedCallback {
    void onTokenReceived(GetTokenResponseBean responseBean);

    void onTokenReceivedFailed(String error);
}
