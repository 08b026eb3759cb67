/*
 * Auth timestamps shared by the agent and AuthApiImpl: the one the last device registration used
 * (token requests sign with it) and the one the current business sign was made with (sent as the
 * "timestamp" header next to it).
 * It is the SDK's device agent (IAiAgent, set by SdkHolder.init): it asks the device over BLE
 * (BleMsgManager.CMD_DEVICE_SIGN, JSON {token, timestamp, appId}) to sign a cloud token; a sign
 * that is the HMAC-SHA256 of "appId=..&token=..&productKey=..&deviceName=..&timestamp=.." keyed by
 * the device secret goes to AuthApiImpl.onSignUpdated, another fails the connect. It connects a
 * device with the identity its registration gave (with none the connect fails), and lets it
 * connect only while the keep-alive foreground service runs.
 */
package com.pellanex.sdk.core.auth;

import com.pellanex.sdk.ErrorLogger;
import com.pellanex.sdk.SdkHolder;
import com.pellanex.sdk.common.utils.SignUtils;
import com.pellanex.sdk.core.IAiAgent;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.core.device.bt.domain.FGSInfoConfig;
import com.pellanex.sdk.core.keepalive.KeepAliveManager;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import bm.JsonUtils;

public class AliAgentImpl implements IAiAgent {
    public static String sAuthTimestamp;
    public static String sGetSignTimestamp;
    /** Code of onFgsCheckError: the foreground service does not run. */
    public static final int FGS_NOT_RUNNING = -2;
    private static final AliAgentImpl INSTANCE = new AliAgentImpl();
    private volatile String mSignContent;

    public static AliAgentImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void getSignByTokenFromDevice(BluetoothDeviceBean bluetoothDeviceBean, String token, String timestamp, String appId) {
        sGetSignTimestamp = timestamp;
        mSignContent = "appId=" + appId + "&token=" + token + "&productKey=" + AuthApiImpl.productKey
                + "&deviceName=" + bluetoothDeviceBean.getDeviceName() + "&timestamp=" + timestamp;
        Map<String, String> request = new LinkedHashMap<>();
        request.put("token", token);
        request.put("timestamp", timestamp);
        request.put("appId", appId);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(bluetoothDeviceBean, BleMsgManager.CMD_DEVICE_SIGN, 0,
                JsonUtils.toJson(request).getBytes(StandardCharsets.UTF_8));
    }

    /** The device's answer to getSignByTokenFromDevice. */
    public void onDeviceSign(BluetoothDeviceBean bluetoothDeviceBean, String sign) {
        AuthApiImpl authApi = SdkHolder.getInstance().getAuthManager();
        try {
            if (sign.equals(SignUtils.hmacSHA256(FGSInfoConfig.sDeviceSecret, mSignContent))) {
                authApi.onSignUpdated(bluetoothDeviceBean, sign);
                return;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("onDeviceSign--"), "AliAgentImpl");
        }
        authApi.connectFailed(bluetoothDeviceBean, "device sign mismatch");
    }

    @Override
    public void deviceConnect(BluetoothDeviceBean bluetoothDeviceBean) {
        if (FGSInfoConfig.sDeviceSecret == null || sAuthTimestamp == null) {
            SdkHolder.getInstance().getAuthManager().connectFailed(bluetoothDeviceBean, "device not registered");
            return;
        }
        SdkHolder.getInstance().getAuthManager().doConnect(bluetoothDeviceBean, FGSInfoConfig.sProductKey,
                bluetoothDeviceBean.getDeviceName(), FGSInfoConfig.sDeviceSecret);
    }

    @Override
    public void checkFgsState(BluetoothDeviceBean bluetoothDeviceBean, IFgsStateCheckCallback callback) {
        if (KeepAliveManager.getInstance().isKeepAliveEnabled()) {
            callback.onFgsCheckSuccess(bluetoothDeviceBean);
        } else {
            callback.onFgsCheckError(bluetoothDeviceBean, bluetoothDeviceBean.getDeviceName(), FGS_NOT_RUNNING);
        }
    }
}
