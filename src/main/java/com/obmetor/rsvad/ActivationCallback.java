/*
 * Receives the result of the license activation started by VadImpl.startActivation. On success it
 * checks the returned license code against the device fingerprint and VadImpl.modelName. Only when
 * the auth status is 0 does it start model initialisation, through a ModelInitCallback that wraps
 * this object. Any other status, and any activation error, goes to the InitCallback's onFailure
 * when one was given.
 */
package com.obmetor.rsvad;

import com.lic.RsLic;
import com.obmetor.rsvad.verify.LicenseResponse;
import com.obmetor.rsvad.verify.SDKLicenseManager;

public final class ActivationCallback implements SDKLicenseManager.LicenseCallback {
    /**
     * Holds the device fingerprint passed in by startActivation, not the license code.
     */
    public final String activationKey;
    public final InitCallback callback;
    public final Config config;
    public final VadImpl vadImpl;

    public ActivationCallback(VadImpl vadImpl, String key, Config config, InitCallback callback) {
        this.vadImpl = vadImpl;
        this.activationKey = key;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(LicenseResponse.Data data) {
        String modelName = VadImpl.modelName;
        String licCode = data.getLicCode();
        RsLic.CheckAuth(this.activationKey, modelName, licCode);
        int authStatus = RsLic.GetAuthStatus();
        L.d("VadImpl", "auth :" + authStatus);
        // Status 0 is the only value that proceeds. Every other status is reported as 4004
        // ERROR_INVALID_LICENSE, the same code initSafely uses.
        if (authStatus == 0) {
            new ModelManager(this.vadImpl.context).initializeModels(new ModelInitCallback(this));
            return;
        }
        if (this.callback != null) {
            this.callback.onFailure(4004, "ERROR_INVALID_LICENSE");
        }
    }

    @Override
    public final void onError(int i, String str) {
        // The license manager's own code and message pass through unchanged. With a null callback,
        // the failure goes unreported.
        if (this.callback != null) {
            this.callback.onFailure(i, str);
        }
    }
}
