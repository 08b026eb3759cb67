/*
 * Result of StarBurstAuthImpl.registerDevice: the parsed answer, or the failure's error text.
 */
package com.pellanex.sdk.core.auth.callback;

import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;

public interface IDeviceRegisterCallback {
    void onDeviceRegisterSuccess(DeviceRegisterRespBean deviceRegisterRespBean);

    void onDeviceRegisterFailed(String errorInfo);
}
