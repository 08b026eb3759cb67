/*
 * Receives raw Bluetooth LE frames, turns them into BleData on one background looper thread, drops
 * repeated split frames by message id, and routes each message by its command type to the SDK's
 * auth, ASR, voice-chat, HTTP, strip-width-test and upload handlers. Data enters at
 * onReceiverData, which queues the bytes on mDataHandler. That handler parses and dedupes them,
 * then distributeBleData sends unsplit messages to mDistributeHandler and hands split ones to
 * MsgPackageManage, which was given the same distribute handler. Both handlers share one looper,
 * so parsing and dispatch run one message at a time in arrival order. init must run before any
 * data is accepted, and clear resets per-connection state. Commands 79 and 96 carry the connection
 * handshake: config frames that set MTU and interval, a device-info frame, token reuse from an
 * encrypted local cache, and an init-result reply that can be delayed.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import support.BleDataParser;
import bm.JsonUtils;
import bm.KeyValueCache;
import bm.Logger;

import com.pellanex.sdk.SdkHolder;
import com.pellanex.sdk.ErrorLogger;
import com.pellanex.sdk.common.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.asr.AsrLogUtils;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.core.device.bt.entity.AuthCache;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.HttpClientManage;
import com.pellanex.sdk.core.device.bt.http.HttpRequestBean;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.feed.bt.FeedBleDataUtils;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.DebugLogger;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton. Everything but init() and clear() runs on the looper thread's two
 * handlers; those two run on whatever thread calls them.
 */
public class BtMsgReceiverHandler {
    /**
     * Field widths, in bytes, of the identification record read by parseBluetoothData; they sum to
     * 29, the shortest record it accepts.
     */
    private static final int DATA_TYPE_LENGTH = 1;
    private static final int STATUS_LENGTH = 1;
    private static final int PRODUCT_KEY_LENGTH = 11;
    private static final int DEVICE_MAC_LENGTH = 6;
    private static final int MTU_LENGTH = 2;
    private static final int CONNECT_INTERVAL_LENGTH = 2;
    private static final int ROLE_LENGTH = 1;
    private static final int CAPABILITY_LENGTH = 1;

    private static final int CONNECTIVITY_LENGTH = 1;
    private static final int SDK_VERSION_LENGTH = 3;
    /**
     * Created lazily by getInstance and never replaced, so every caller shares the same handlers,
     * cache map and device info.
     */
    private static BtMsgReceiverHandler sInstance;
    /**
     * Set true when a command 79 config frame with config id 0 arrives or a command 96 handshake
     * arrives; only clear() sets it back to false.
     */
    public boolean receiver4FF0 = false;
    private String TAG = "BtMsgReceiverHandler";
    /**
     * Started by the first init() call; its run() creates both handlers, so they stay null until
     * the thread has begun.
     */
    private MsgReceiverLooperThread msgReceiverLooperThread;
    /**
     * mDataHandler parses raw frames and runs the delayed init-result reply; mDistributeHandler
     * switches on the command type of parsed messages. Both are bound to the same looper.
     */
    private Handler mDataHandler, mDistributeHandler;
    private IBtDataUploadCallback mBtDataUpload;
    /**
     * Device cache size taken from bytes 11 to 14 of the latest config frame; it is copied into
     * bleDeviceInfo when the device-info frame arrives.
     */
    private int deviceCache = 0;
    private BleDeviceInfo bleDeviceInfo;
    /**
     * Maps a Build.PRODUCT-MODEL-BRAND-MANUFACTURER string to the four hex characters placed after
     * "F200" in the config reply; devices not in the map get a value chosen by SDK level.
     */
    private HashMap<String, String> appConfig = new HashMap<>();

    /**
     * Last frame seen for each message id, used to drop a repeated split frame with the same
     * payload; entries are removed only by clear().
     */
    private HashMap<Integer, BleData> msgReceiverMap = new HashMap<>();

    /**
     * Message codes for mDataHandler only. They never reach mDistributeHandler's command switch,
     * so they cannot clash with command types there.
     */
    private final int MSG_RECEIVER = 101, MSG_GET_INIT_RESULT = 102;

    /**
     * Double-checked lazy creation: the lock is taken only while the instance is still null.
     */
    public static BtMsgReceiverHandler getInstance() {
        if (null == sInstance) {
            synchronized (BtMsgReceiverHandler.class) {
                if (null == sInstance) {
                    sInstance = new BtMsgReceiverHandler();
                }
            }
        }
        return sInstance;
    }

    /**
     * Resets per-connection state. The deviceCache field and appConfig are left as they are, and
     * the thread keeps running.
     */
    public void clear() {
        MsgPackageManage.getInstance().clear();
        msgReceiverMap.clear();
        this.bleDeviceInfo = null;
        receiver4FF0 = false;
        // Both handlers are null until the looper thread has started, so clear() before init()
        // only empties the maps.
        if (null != mDataHandler && null != mDistributeHandler) {
            // This also removes a pending delayed MSG_GET_INIT_RESULT, so an init-result reply
            // scheduled for the old connection is never sent.
            mDataHandler.removeCallbacksAndMessages(null);
            mDistributeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called on the looper thread. A message not marked as split goes to the command switch right
     * away; a split one goes to MsgPackageManage.
     */
    public void distributeBleData(BluetoothDeviceBean bluetoothDeviceBean, BleData bleData) {
        Logger.i(TAG, "distributeBleData--CmdType--" + ByteTools.byteArrToHex(ByteTools.little_intToByte(bleData.getBlePayload().getCmdType(), 1)));
        BleHeader bleHeader = bleData.getHeader();
        Message dataParseMessage = new Message();
        if (bleHeader.getMsgSplit() == 0) {//非分包数据
            // The command type becomes msg.what, which is the value mDistributeHandler switches
            // on.
            dataParseMessage.what = bleData.getBlePayload().getCmdType();
            dataParseMessage.obj = bleData;
            Bundle bundle = new Bundle();
            bundle.putSerializable("BluetoothDeviceBean", bluetoothDeviceBean);
            dataParseMessage.setData(bundle);
            // This only queues the message. Because both handlers share one looper, it runs after
            // the current mDataHandler message returns.
            mDistributeHandler.sendMessage(dataParseMessage);
        } else {
            // No device bean goes with split frames; MsgPackageManage holds mDistributeHandler
            // from init and works from the BleData alone.
            MsgPackageManage.getInstance().handlePackageMsg(bleData);
        }
    }

    /**
     * Null until a command 79 frame with data type 0 and at least 27 bytes has been parsed, and
     * again after clear().
     */
    public BleDeviceInfo getBleDeviceInfo() {
        return bleDeviceInfo;
    }

    /**
     * Safe to call more than once: the upload callback and BleMsgManager are refreshed on each
     * call, but only one looper thread is ever started.
     */
    public void init(IBtDataUploadCallback btDataUpload) {
        Logger.i(TAG, "init ==> " + btDataUpload);
        this.mBtDataUpload = btDataUpload;
        BleMsgManager.getInstance().init(btDataUpload);
        // Each call puts the same three entries again, so repeated init() calls leave the map
        // unchanged in size.
        appConfig.put("PCAM10-PCAM10-OPPO-OPPO", "0200");
        appConfig.put("begonia-Redmi Note 8 Pro-Redmi-Xiaomi", "0300");
        appConfig.put("CET-AL00-CET-AL00-HUAWEI-HUAWEI", "0400");
        // On the first call the thread's run() hands mDistributeHandler to MsgPackageManage
        // itself. On later calls the thread already exists, so the handler is handed over again
        // here.
        if (null == msgReceiverLooperThread) {
            msgReceiverLooperThread = new MsgReceiverLooperThread();
            msgReceiverLooperThread.start();
        } else {
            MsgPackageManage.getInstance().init(mDistributeHandler);
        }
    }

    /**
     * Synchronized so that calls from several Bluetooth callback threads enqueue one at a time.
     * Data that arrives before the looper thread has built mDataHandler is dropped.
     */
    public synchronized void onReceiverData(BluetoothDeviceBean bean, byte[] data) {
        if (null == mDataHandler) {
            Logger.i(TAG, "mDataHandler is null");
            return;
        }
        // Frames longer than 300 bytes are logged by length only, to keep log lines short.
        Logger.i(TAG, "onReceiverData--" + (data.length > 300 ? data.length : ByteTools.byteArrToHex(data)));
        Message dataParseMessage = new Message();
        dataParseMessage.what = MSG_RECEIVER;
        // The raw bytes travel as msg.obj. The device bean goes in the Bundle as a Serializable
        // because Message.obj already holds the bytes.
        dataParseMessage.obj = data;
        Bundle bundle = new Bundle();
        bundle.putSerializable("BluetoothDeviceBean", bean);
        dataParseMessage.setData(bundle);
        mDataHandler.sendMessage(dataParseMessage);
    }

    /**
     * Reads a fixed-layout record: type at 0, status at 1, product key 2–12, MAC 13–18, MTU 19–20,
     * interval 21–22, role 23, capability 24, connectivity 25, version 26–28. Its results are only
     * written to the log.
     */
    public void parseBluetoothData(byte[] data) {
        // 29 bytes is the sum of the length constants; a shorter or null record is logged and
        // ignored, which keeps every fixed offset below inside the array.
        if (data == null || data.length < DATA_TYPE_LENGTH + STATUS_LENGTH + PRODUCT_KEY_LENGTH + DEVICE_MAC_LENGTH + MTU_LENGTH + CONNECT_INTERVAL_LENGTH + ROLE_LENGTH + CAPABILITY_LENGTH + CONNECTIVITY_LENGTH + SDK_VERSION_LENGTH) {
            Log.e("BluetoothParser", "数据长度不足，无法解析");
            return;
        }

        byte dataType = data[0];
        byte status = data[1];
        String productKey = bytesToHexString(subArray(data, 2, PRODUCT_KEY_LENGTH));
        String deviceMac = bytesToHexString(subArray(data, 13, DEVICE_MAC_LENGTH));
        // Example: bytes 0xF4 0x01 at offsets 19 and 20 give 0x01F4, which is 500.
        int mtu = parseLittleEndianInt(data, 19, MTU_LENGTH);
        int connectInterval = parseLittleEndianInt(data, 21, CONNECT_INTERVAL_LENGTH);
        byte role = data[23];
        byte capability = data[24];
        byte connectivity = data[25];
        String sdkVersion = bytesToHexString(subArray(data, 26, SDK_VERSION_LENGTH));

        // 解析能力字段
        parseCapability(capability);

        // 输出解析结果
        Log.d("BluetoothParser", "Data Type: " + dataType);
        Log.d("BluetoothParser", "Status: " + status);
        Log.d("BluetoothParser", "Product Key: " + productKey);
        Log.d("BluetoothParser", "Device MAC: " + deviceMac);
        Log.d("BluetoothParser", "MTU: " + mtu);
        Log.d("BluetoothParser", "Connect Interval: " + connectInterval);
        Log.d("BluetoothParser", "Role: " + role);
        Log.d("BluetoothParser", "Capability: " + capability);
        Log.d("BluetoothParser", "Connectivity: " + connectivity);
        Log.d("BluetoothParser", "SDK Version: " + sdkVersion);
    }

    /**
     * Tests each of the eight bits on its own. For example, capability 0x05 reports A and C as
     * true and the other six as false.
     */
    private void parseCapability(int capability) {
        boolean supportsCapabilityA = (capability & 0x01) != 0; // Bit 0
        boolean supportsCapabilityB = (capability & 0x02) != 0; // Bit 1
        boolean supportsCapabilityC = (capability & 0x04) != 0; // Bit 2
        boolean supportsCapabilityD = (capability & 0x08) != 0; // Bit 3
        boolean supportsCapabilityE = (capability & 0x10) != 0; // Bit 4
        boolean supportsCapabilityF = (capability & 0x20) != 0; // Bit 5
        boolean supportsCapabilityG = (capability & 0x40) != 0; // Bit 6
        boolean supportsCapabilityH = (capability & 0x80) != 0; // Bit 7

        // 打印能力解析结果
        Log.d("BluetoothParser", "Supports Feature A: " + supportsCapabilityA);
        Log.d("BluetoothParser", "Supports Feature B: " + supportsCapabilityB);
        Log.d("BluetoothParser", "Supports Feature C: " + supportsCapabilityC);
        Log.d("BluetoothParser", "Supports Feature D: " + supportsCapabilityD);
        Log.d("BluetoothParser", "Supports Feature E: " + supportsCapabilityE);
        Log.d("BluetoothParser", "Supports Feature F: " + supportsCapabilityF);
        Log.d("BluetoothParser", "Supports Feature G: " + supportsCapabilityG);
        Log.d("BluetoothParser", "Supports Feature H: " + supportsCapabilityH);
    }

    // 将字节数组转换为十六进制字符串
    private String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    // 解析小端整数
    private int parseLittleEndianInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= (data[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * System.arraycopy throws IndexOutOfBoundsException if start plus length runs past src, so
     * callers check the length first.
     */
    private byte[] subArray(byte[] src, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(src, start, result, 0, length);
        return result;
    }

    /**
     * Same little-endian build as parseLittleEndianInt, but static.
     */
    private static int byteArrayToIntLittleEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= (bytes[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * Reads a config frame: MTU at 2–3, interval at 4, auth timeout at 5, protocol cache size at
     * 6–9, capability at 10, device cache at 11–14. The frame must be at least 15 bytes long, or
     * arraycopy throws.
     */
    private void refreshConfig(byte[] datas) {
        byte[] mtu = new byte[2];
        byte[] connectionIntervalTime = new byte[1];
        byte[] deviceAuthSecTimeout = new byte[1];
        byte[] protocolCacheSize = new byte[4];
        byte[] fwMaxSupportMcuSupportCap = new byte[1];
        byte[] deviceCache = new byte[4];
        System.arraycopy(datas, 2, mtu, 0, mtu.length);
        System.arraycopy(datas, 4, connectionIntervalTime, 0, connectionIntervalTime.length);
        System.arraycopy(datas, 5, deviceAuthSecTimeout, 0, deviceAuthSecTimeout.length);
        System.arraycopy(datas, 6, protocolCacheSize, 0, protocolCacheSize.length);
        System.arraycopy(datas, 10, fwMaxSupportMcuSupportCap, 0, fwMaxSupportMcuSupportCap.length);
        System.arraycopy(datas, 11, deviceCache, 0, deviceCache.length);

        // Each field is turned into an int by ByteTools.little_bytesToInt, one call per field.
        int protocol_cache_size = ByteTools.little_bytesToInt(protocolCacheSize);
        int connection_interval_time = ByteTools.little_bytesToInt(connectionIntervalTime);
        int mtuInt = ByteTools.little_bytesToInt(mtu);
        this.deviceCache = ByteTools.little_bytesToInt(deviceCache);
        // The send interval is the device's connection interval divided by 4 with integer
        // division; for example, 30 gives 7.
        BleMsgManager.getInstance().setMsgInterval(connection_interval_time / 4);
        Logger.i(TAG, "222--mtu=" + mtuInt + "--cacheSize=" + protocol_cache_size + "--interval=" + connection_interval_time + "--deviceCache=" + this.deviceCache);
        // This MTU can be lowered later when the command 79 device-info frame reports a smaller
        // device MTU.
        BleMsgManager.getInstance().setMsgMtu(mtuInt);
    }

    /**
     * Owns the looper that both handlers use; the thread itself does nothing else.
     */
    public class MsgReceiverLooperThread extends Thread {
        public MsgReceiverLooperThread() {
        }

        @Override
        public void run() {
            // Looper.prepare must come before the no-argument Handler constructors below, because
            // they bind to the current thread's looper.
            Looper.prepare();
            // Handles MSG_RECEIVER for raw frames and MSG_GET_INIT_RESULT for the delayed reply
            // scheduled by config id 2.
            mDataHandler = new Handler() {
                @Override
                public void handleMessage(@Nullable Message msg) {
                    super.handleMessage(msg);
                    BluetoothDeviceBean bluetoothDeviceBean = null;
                    Bundle bundle = msg.getData();
                    if (null != bundle) {
                        bluetoothDeviceBean = (BluetoothDeviceBean) bundle.getSerializable("BluetoothDeviceBean");
                    }
                    switch (msg.what) {
                        case MSG_RECEIVER:
                            // A frame that BleDataParser cannot parse comes back null and is
                            // dropped without being recorded.
                            BleData bleData = BleDataParser.parseBleData((byte[]) msg.obj);
                            if (null != bleData) {
                                //校验当前消息是否收到过了
                                if (msgReceiverMap.containsKey(bleData.getHeader().getMsgId()) && bleData.getHeader().getMsgSplit() != 0) {
                                    BleData preBleData = msgReceiverMap.get(bleData.getHeader().getMsgId());
                                    //校验分包消息
                                    if (bleData.getHeader().getMsgSplit() == 1) {
                                        // A split marker of 1 is never compared with the stored
                                        // frame: it replaces the map entry and is dispatched every
                                        // time.
                                        Log.i(TAG, "分包数据 --处理-");
                                        msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                        distributeBleData(bluetoothDeviceBean, bleData);

                                    } else {
                                        // Payloads are compared as hex strings, so a resend with
                                        // identical bytes is dropped and a different payload under
                                        // the same id is processed.
                                        if (ByteTools.byteArrToHex(preBleData.getBlePayload().getDatas()).equals(ByteTools.byteArrToHex(bleData.getBlePayload().getDatas()))) {
                                            Log.i(TAG, "---收到过该消息---不做处理---");
                                        } else {
                                            msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                            distributeBleData(bluetoothDeviceBean, bleData);
                                        }
                                    }
                                } else {
                                    // A new id, or any unsplit frame, is recorded and dispatched
                                    // at once, so the map gains one entry per distinct id.
                                    Log.i(TAG, "---没有收到过该消息---马上处理---");
                                    msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                    distributeBleData(bluetoothDeviceBean, bleData);
                                }
                            }
                            break;
                        // Runs 1200 ms after a config id 2 frame unless a later config id 0, 3 or
                        // 4 frame or a command 96 handshake has removed it; arg1 carries the
                        // message id being answered.
                        case MSG_GET_INIT_RESULT:
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 79,
                                    msg.arg1, ByteTools.hexToByteArr("F10100"));
                            break;
                    }
                }
            };

            // Receives unsplit messages from distributeBleData, and whatever MsgPackageManage
            // posts, with msg.what set to the command type.
            mDistributeHandler = new Handler() {
                @Override
                public void handleMessage(@Nullable Message msg) {
                    super.handleMessage(msg);
                    BleData bleData = null;
                    BlePayload blePayload = null;
                    BleHeader bleHeader = null;
                    BluetoothDeviceBean bluetoothDeviceBean = null;
                    // If obj is not a BleData, the cast fails and payload, header and data all
                    // stay null.
                    try {
                        bleData = (BleData) msg.obj;
                        if (bleData != null) {
                            blePayload = bleData.getBlePayload();
                            bleHeader = bleData.getHeader();
                        }
                    } catch (Exception e) {
                        //解析失败时保持为空
                    }
                    Bundle bundle = msg.getData();
                    if (null != bundle) {
                        bluetoothDeviceBean = (BluetoothDeviceBean) bundle.getSerializable("BluetoothDeviceBean");
                    }
                    switch (msg.what) {
                        // Command 79 carries the handshake: the data type picks device info (0),
                        // auth request (1), time sync (2) or config (0xf0); types 0x10 to 0x13 are
                        // ignored.
                        case 79:
                            Logger.i(TAG, "receiver--data--CMD_APP_INTERACTING--" + "dataLenth" + blePayload.getDatas().length);
                            //接收到的是设备端的信息。
                            if (blePayload.getDataType() == 0 && blePayload.getDatas().length >= 27) {
                                // Records that the handshake arrived on command 79; the command 96
                                // handshake writes 96 here instead.
                                BleMsgManager.sBaseCmdAppDeviceAuth = 79;
                                bleDeviceInfo = BleDataParser.parseDeviceInfo(blePayload.getDatas());
                                // Uses the value from the most recent refreshConfig call, or 0 if
                                // none has run since the object was created.
                                bleDeviceInfo.setDeviceMemory(deviceCache);
                                Logger.i(TAG, "bleDeviceInfo---" + bleDeviceInfo.toString());
                                //如果本机的mtu大于设备的mtu，使用设备的值
                                if (BleMsgManager.getInstance().getMsgMtu() > bleDeviceInfo.getDeviceInfoBleDeviceMtu()) {
                                    BleMsgManager.getInstance().setMsgMtu(bleDeviceInfo.getDeviceInfoBleDeviceMtu());
                                }
                                //准备完成，开始发送初始化
                                BleMsgManager.getInstance().initSuccess(bluetoothDeviceBean);
                            } else if (blePayload.getDataType() == 1) {
                                Logger.i(TAG, "receiver--data--请求连接LP");
                                byte[] dataByte = blePayload.getDatas();
                                AuthApiImpl authApi = AuthApiImpl.getInstance(SdkHolder.getInstance().getContext());
                                // Example: if byte 2 is 3, the key is bytes 3–5, the name length
                                // is byte 6 and the name starts at byte 7. Payloads of two bytes
                                // or fewer skip the cache and go straight to the FGS check.
                                if (dataByte.length > 2) {
                                    int lenth1 = ByteTools.byte2Int(dataByte[2]);
                                    byte[] pk = new byte[lenth1];
                                    AsrLogUtils.logInt("receiver--data--pk--", lenth1, TAG);
                                    System.arraycopy(dataByte, 3, pk, 0, lenth1);
                                    String pkStr = ByteTools.getString(pk, "UTF8");

                                    int lenth2 = ByteTools.byte2Int(dataByte[3 + lenth1]);
                                    AsrLogUtils.logInt("receiver--data--dnLenth--", lenth2, TAG);
                                    byte[] dn = new byte[lenth2];
                                    System.arraycopy(dataByte, 4 + lenth1, dn, 0, lenth2);
                                    String dnStr = ByteTools.getString(dn, "UTF8");

                                    Logger.i(TAG, "receiver--data--pk dn--" + pkStr + "--" + dnStr);
                                    bluetoothDeviceBean.setDeviceName(dnStr);
                                    //同一设备名正在鉴权时不重复鉴权
                                    if (authApi.isAuthenticatingForDeviceName(dnStr)) {
                                        // Returns before the FGS check, and leaves the marker set
                                        // by the connection that is already authenticating.
                                        Logger.print(TAG, "receiver--data--same deviceName authenticating, skip auth for this connection\n" + "deviceMd5=" + Logger.md5(bluetoothDeviceBean.getDeviceId()));
                                        return;
                                    }
                                    // Marks this name as authenticating; the marker is cleared on
                                    // the FGS error path below.
                                    authApi.setAuthenticatingDeviceName(dnStr);
                                    //先判断本地是否有token
                                    String cachePk = pkStr + "###" + dnStr;
                                    // The cache key is the key and name joined by "###", such as
                                    // "pk###dn". The stored value is a hex string, which
                                    // hexToByteArr decodes.
                                    String jsonAesBase64 = KeyValueCache.getInstance().getString(cachePk);
                                    if (!TextUtils.isEmpty(jsonAesBase64)) {
                                        try {
                                            // The 16-byte MD5 digest of the product key is used as
                                            // both the AES key and the IV to decrypt the cached
                                            // JSON.
                                            MessageDigest cachePks = MessageDigest.getInstance("MD5");
                                            cachePks.update(pkStr.getBytes());
                                            byte[] cachePks16 = cachePks.digest();
                                            byte[] mac = AesCbcTools.decodeByCBC(cachePks16, cachePks16, ByteTools.hexToByteArr(jsonAesBase64));
                                            String cacheDataStr = ByteTools.getString(mac, "UTF8");
                                            AuthCache cacheData = JsonUtils.fromJson(cacheDataStr, AuthCache.class);
                                            Logger.i(TAG, "cacheData--loaded");
                                            // The token counts as usable while its expiry time is
                                            // later than the NTP-adjusted now minus 5 × 60 × 60 ×
                                            // 1000 = 18,000,000 ms, that is, five hours.
                                            if (!TextUtils.isEmpty(cacheData.getToken()) && cacheData.getExpiretime() > NtpTimeSync.getAdjustedTime() - 5 * 60 * 60 * 1000) {
                                                if (!TextUtils.isEmpty(cacheData.getAppId())) {
                                                    // With a usable token and an app id, auth is done
                                                    // from the cache and the method returns, so the FGS
                                                    // check and deviceConnect are skipped.
                                                    authApi.hasAuth(bluetoothDeviceBean, pkStr, dnStr, cacheData.getDs(), cacheData.getExpiretime(), cacheData.getSign2(), cacheData.getToken(), cacheData.getTimestamp2(),
                                                            cacheData.getAppId());
                                                    return;
                                                }
                                                // A usable token with no app id falls through to the
                                                // FGS check and a fresh connect.
                                                Logger.i(TAG, "cache appId empty, fallback to device re-auth");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ErrorLogger.log(e, new StringBuilder("updateToken--"), TAG);
                                        }
                                    }
                                }
                                // 查询 App FGS 状态，成功后连接设备
                                AiAgentSdk.getInstance().getAgent().checkFgsState(bluetoothDeviceBean, new IFgsStateCheckCallback() {
                                    @Override
                                    public void onFgsCheckSuccess(BluetoothDeviceBean deviceBean) {
                                        AiAgentSdk.getInstance().getAgent().deviceConnect(deviceBean);
                                    }

                                    @Override
                                    public void onFgsCheckError(BluetoothDeviceBean deviceBean, String deviceName, int errorCode) {
                                        // Clearing the marker lets the next request for the same
                                        // name go through instead of being skipped.
                                        authApi.clearAuthenticating();
                                    }
                                });
                            } else if (blePayload.getDataType() == 2) {
                                Logger.i(TAG, "receiver--data--设备同步时间");
                                // The device is sent the NTP-adjusted current time, converted by
                                // ByteTools.getBytes, as a request on command 79 with the same
                                // data type.
                                byte[] time = ByteTools.getBytes(NtpTimeSync.getAdjustedTime());
                                BleMsgManager.getInstance().sendRequestMsgNoEncryption(bluetoothDeviceBean, 79, blePayload.getDataType(), time);
                            } else if (blePayload.getDataType() == 0x10) {
                                //不做处理
                            } else if (blePayload.getDataType() == 0x11) {
                                //不做处理
                            } else if (blePayload.getDataType() == 0x12) {
                                //不做处理
                            } else if (blePayload.getDataType() == 0x13) {
                                //不做处理
                            } else if (blePayload.getDataType() == 0xf0) {
                                // Config frame: byte 1 is the config id. Ids 0, 1, 2, 3 and 4 all
                                // call refreshConfig; any other id is ignored.
                                byte[] configData = blePayload.getDatas();
                                byte configID = configData[1];
                                if (configID == 0) {
                                    // Id 0 is a full config: it stores the config, answers with
                                    // the device reply and then starts initialisation.
                                    receiver4FF0 = true;
                                    refreshConfig(configData);
                                    // The reply is "F200", then four hex characters from appConfig
                                    // or by SDK level, then "0100". For example, a device not in
                                    // the map on API 30 gets "F20001000100".
                                    StringBuffer stringBuffer = new StringBuffer("F200");
                                    int version = Build.VERSION.SDK_INT;
                                    ByteTools.byteArrToHex(ByteTools.int2Bytes(version, 2));
                                    String info = Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER;
                                    DebugLogger.log("info---", info, TAG);
                                    if (appConfig.containsKey(info)) {
                                        stringBuffer.append(appConfig.get(info));
                                    } else {
                                        // Build.VERSION_CODES.Q is API 29, so API 29 and lower
                                        // append "0000" and newer versions append "0100".
                                        if (version <= Build.VERSION_CODES.Q) {
                                            stringBuffer.append("0000");
                                        } else {
                                            stringBuffer.append("0100");
                                        }
                                    }
                                    stringBuffer.append("0100");
                                    //回复设备信息
                                    BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 79,
                                            bleHeader.getMsgId(), ByteTools.hexToByteArr(stringBuffer.toString()));
                                    // Removing any pending delayed init result before sendInit
                                    // stops a reply scheduled by an earlier id 2 frame from
                                    // following this one.
                                    mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                    //回复设备初始化
                                    BleMsgManager.getInstance().sendInit(bluetoothDeviceBean);
                                } else if (configID == 2 || configID == 1) {
                                    // Ids 1 and 2 store the config too. Id 2 answers only after a
                                    // delay, while id 1 answers at once with the same reply as id
                                    // 0 but sends no init.
                                    refreshConfig(configData);
                                    if (configData[1] == 2) {//延时回复初始化结果
                                        // The delayed message goes to mDataHandler, whose
                                        // MSG_GET_INIT_RESULT case sends the answer; it is created
                                        // without a Bundle, so that case receives no device bean
                                        // from it.
                                        Message initResultMessage = new Message();
                                        initResultMessage.what = MSG_GET_INIT_RESULT;
                                        initResultMessage.arg1 = bleHeader.getMsgId();
                                        mDataHandler.sendMessageDelayed(initResultMessage, 1200);
                                    } else {
                                        StringBuffer stringBuffer = new StringBuffer("F200");
                                        String info = Build.PRODUCT + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.MANUFACTURER;
                                        DebugLogger.log("222--info---", info, TAG);
                                        if (appConfig.containsKey(info)) {
                                            stringBuffer.append(appConfig.get(info));
                                        } else {
                                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                                stringBuffer.append("0000");
                                            } else {
                                                stringBuffer.append("0100");
                                            }
                                        }
                                        stringBuffer.append("0100");
                                        //回复设备信息
                                        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 79,
                                                bleHeader.getMsgId(), ByteTools.hexToByteArr(stringBuffer.toString()));
                                    }
                                } else if (configID == 3 || configID == 4) {
                                    // Ids 3 and 4 only store the config and cancel any pending
                                    // delayed init result.
                                    refreshConfig(configData);
                                    mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                }

                            }
                            break;
                        // Voice chat and ASR frames are passed on whole, header included, to their
                        // managers.
                        case 74:
                            Logger.i(TAG, "receiver--data--CMD_VOICE_CHAT");
                            VoiceChatBtDataManager.getInstance().handMsg(bleData);
                            break;
                        case 72:
                            Logger.i(TAG, "receiver--data--CMD_AI_ASR");
                            AsrBtDataManager.getInstance().handMsg(bleData);
                            break;
                        // Commands 64, 254, 253, 70, 68, 69, 85, 88, 87, 84, 80, 86, 83 and 81 are
                        // only logged here.
                        case 64:
                            Logger.log("receiver--data--CMD_ATTRIBUTE_CONFIG");
                            break;
                        case 96:
                            // Command 96 data type 0 is the handshake; data type 2 carries the
                            // identification record for parseBluetoothData and is answered with
                            // "0300". Other types are ignored.
                            Logger.i(TAG, "receiver--data--CMD_APP_INTERACTING--" + "dataLenth" + blePayload.getDatas().length);
                            if (blePayload.getDataType() == 0) {//握手
                                // The handshake does the same as config id 0 plus device info: it
                                // records the command, sets receiver4FF0, answers, cancels any
                                // delayed init result and starts init.
                                BleMsgManager.sBaseCmdAppDeviceAuth = 96;
                                receiver4FF0 = true;
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 96,
                                        bleHeader.getMsgId(), ByteTools.hexToByteArr("0100"));
                                mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                BleMsgManager.getInstance().initSuccess(bluetoothDeviceBean);
                            } else if (blePayload.getDataType() == 0x02) {
                                //收到被识别设备信息
                                parseBluetoothData(bleData.getBlePayload().getDatas());
                                //回复设备结果
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 96,
                                        bleHeader.getMsgId(), ByteTools.hexToByteArr("0300"));
                            }
                            break;
                        // Custom data. Data type 0 is a control frame whose byte 1 selects the
                        // step, and data type 1 is test data for the strip-width test.
                        case 127:
                            Logger.i(TAG, "receiver--data--CMD_CUSTOM_DATA");
                            byte[] customData = blePayload.getDatas();
                            if (blePayload.getDataType() == 0) {
                                if (customData[1] == 0x05) {
                                    StripWidthTestManage.getInstance().next();
                                } else if (customData[1] == 0x06) {
                                    // For control 0x06, byte 2 stops receiving and byte 3 stops
                                    // sending; when both are 1, the test is closed as a whole
                                    // instead.
                                    if (customData[2] == 0x01 && customData[3] == 0x01) {
                                        StripWidthTestManage.getInstance().closeStripWidth();
                                    } else {
                                        if (customData[2] == 0x01) {//关闭接收
                                            StripWidthTestManage.getInstance().stopReceiver();
                                        }
                                        if (customData[3] == 0x01) {//停止发送
                                            StripWidthTestManage.getInstance().stopSend();
                                        }
                                    }
                                }
                            } else if (blePayload.getDataType() == 1) {//接收
                                // Test data is passed on with its message id.
                                StripWidthTestManage.getInstance().reciverData(bleHeader.getMsgId(), blePayload.getDatas());
                            }
                            break;
                        case 254:
                            Logger.i(TAG, "receiver--data--CMD_HEART");
                            break;
                        case 253:
                            Logger.i(TAG, "receiver--data--CMD_CURRENT_CONTROL--" + blePayload.getDataType());
                            break;
                        case 70:
                            Logger.i(TAG, "receiver--data--CMD_LOCATION_DATA--" + ByteTools.byteArrToHex(blePayload.getDatas()));
                            break;
                        case 67:
                            Logger.i(TAG, "receiver--data--CMD_HTTP");
                            // The HTTP request is parsed from the payload and tagged with this
                            // frame's message id before it is handed to HttpClientManage.
                            HttpRequestBean httpRequestBean = BleDataParser.parseHttpRequest(blePayload.getDatas());
                            httpRequestBean.setId(bleHeader.getMsgId());
                            Logger.debug(TAG, "receiver--data--requestBean--" + httpRequestBean.toString());
                            HttpClientManage.getInstance().requestHttp(httpRequestBean);
                            break;
                        case 68:
                            Logger.i(TAG, "receiver--data--CMD_SOCKET");
                            break;
                        case 69:
                            Logger.i(TAG, "receiver--data--CMD_PHYSICAL_MODEL");
                            break;
                        case 65:
                            // The raw payload goes to the callback passed to init(); if that
                            // callback was null, the frame is only logged.
                            Logger.i(TAG, "receiver--data--CMD_FGS_FND_GTD--" + String.valueOf(mBtDataUpload));
                            Logger.i(TAG, "receiver--data--CMD_FGS_FND_GTD--" + ByteTools.byteArrToHex(blePayload.getDatas()));
                            if (null != mBtDataUpload) {
                                mBtDataUpload.onDataUpload(bluetoothDeviceBean, blePayload.getDatas());
                            }
                            break;
                        // The sign string is the payload read as UTF-8 starting after its first
                        // byte; for example, a 9-byte payload gives an 8-byte string.
                        case BleMsgManager.CMD_DEVICE_SIGN:
                            Logger.i(TAG, "receiver--data--CMD_DEVICE_SIGN");
                            AliAgentImpl.getInstance().onDeviceSign(bluetoothDeviceBean,
                                    new String(blePayload.getDatas(), 1, blePayload.getDatas().length - 1, StandardCharsets.UTF_8));
                            break;
                        case 85:
                            Logger.i(TAG, "receiver--data--CMD_REQ_DEVICE_KEY");
                            break;
                        case 88:
                            Logger.i(TAG, "receiver--data--CMD_REQ_SESSION_KEY");
                            break;
                        case 89:
                            Logger.i(TAG, "receiver--data--CMD_ACK_SESSION_KEY");
                            //处理设备回复秘钥的信息
                            byte[] deviceAckData = new byte[16];
                            // The first 16 bytes are copied only when the payload has at least 16,
                            // so arraycopy cannot read past its end.
                            if (blePayload != null && blePayload.getDatas() != null && blePayload.getDatas().length > 15) {
                                System.arraycopy(blePayload.getDatas(), 0, deviceAckData, 0, deviceAckData.length);
                            }
                            break;
                        case 87:
                            Logger.i(TAG, "receiver--data--CMD_BIND_STATE");
                            break;
                        case 82:
                            Logger.i(TAG, "receiver--data--CMD_REQ_TRIPLET_INFO");
                            // Answers a request for triplet info on command 83: {0} when the FGS
                            // check succeeds and {1} when it fails.
                            AiAgentSdk.getInstance().getAgent().checkFgsState(bluetoothDeviceBean,
                                    new IFgsStateCheckCallback() {
                                        @Override
                                        public void onFgsCheckSuccess(BluetoothDeviceBean bluetoothDeviceBean) {
                                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(bluetoothDeviceBean, 83, new byte[]{0});
                                        }

                                        @Override
                                        public void onFgsCheckError(BluetoothDeviceBean bluetoothDeviceBean, String deviceName, int code) {
                                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(bluetoothDeviceBean, 83, new byte[]{1});
                                        }
                                    });
                            break;
                        case 255:
                            // Split-data ack: the payload is parsed into an ack group and a list
                            // of ack flags.
                            byte[] datas = blePayload.getDatas();
                            Logger.i(TAG, "CMD_ACK_SPLIT_DATA--id--" + bleHeader.getMsgId() + "---" + ByteTools.byteArrToHex(datas));
                            BleFileDataAck bleFileDataAck = BleDataParser.parseFileDataAck(datas);
                            // Group "11" removes the pending ack for this message id from
                            // AckQueue; other groups resend only when the flag list is not empty.
                            if (bleFileDataAck.getAckGroup().equals("11")) {//文件
                                Logger.i(TAG, "CMD_ACK_SPLIT_DATA---处理ack回复");
                                AckQueue.getInstance().removeAck(bleHeader.getMsgId());
                            } else {
                                ArrayList<String> ackFlag = bleFileDataAck.getAckFlag();
                                if (ackFlag != null && ackFlag.size() > 0) {
                                    Logger.i(TAG, "CMD_ACK_SPLIT_DATA---需要处理非文件分包ack");
                                    BleMsgManager.getInstance().resendMsg(bleHeader.getMsgId(), ackFlag, bleFileDataAck);
                                }
                            }
                            break;
                        case 84:
                            Logger.i(TAG, "receiver--data--CMD_SURE_TRIPLET_INFO");
                            break;
                        case 80:
                            Logger.i(TAG, "receiver--data--CMD_REQ_TEMPORARY_KEY");
                            break;
                        case 75:
                            Logger.i(TAG, "receiver--data--CMD_BT_ECASE--datatype-" + blePayload.getDataType());
                            // Frames of this command go whole to FeedBleDataUtils, whatever their
                            // data type.
                            FeedBleDataUtils.parseCmdBtEcase(bleData);
                            break;
                        case 86:
                            Logger.i(TAG, "receiver--data--CMD_ACK_DEVICE_KEY");
                            break;
                        case 83:
                            Logger.i(TAG, "receiver--data--CMD_ACK_TRIPLET_INFO");
                            break;
                        case 81:
                            Logger.i(TAG, "receiver--data--CMD_ACK_TEMPORARY_KEY");
                            break;
                        // An error-code frame is logged, and the strip-width test is closed
                        // whatever error byte it carries.
                        case 240:
                            Logger.i(TAG, "receiver--data--CMD_ERROR_CODE---" + ByteTools.byteArrToHex(blePayload.getDatas()));
                            ByteTools.byte2Int(blePayload.getDatas()[1]);
                            StripWidthTestManage.getInstance().closeStripWidth();
                            break;
                        default:
                            break;
                    }
                }
            };
            // MsgPackageManage can get the distribute handler only now that it exists; later
            // init() calls hand it over again.
            MsgPackageManage.getInstance().init(mDistributeHandler);
            // loop() blocks this thread, which then processes both handlers' messages until the
            // looper quits; nothing in this class quits it.
            Looper.loop();
        }
    }

}
