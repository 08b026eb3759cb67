/*
 * Sends the SDK's messages to a device through the caller's transport (IBtDataUploadCallback),
 * framed by support.BleDataParser: requests under a fresh message id, answers under the id of the
 * message they answer. A message longer than a frame may carry (MTU) goes out split, msgInterval
 * ms between frames, and waits in AckQueue for the device's ack; resendMsg sends again the frames
 * the device missed. initSuccess marks the device initialised; sendInit tells the device that
 * init is done (the same F1 01 00 the receiver answers after a delayed config).
 */
package com.pellanex.sdk.core.device.bt;

import android.os.SystemClock;

import bm.Logger;

import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import support.BleDataParser;

public class BleMsgManager {
    private static final String TAG = "BleMsgManager";
    /** Command of the app-device interaction: 79, or 96 once the device shook hands with it. */
    public static int sBaseCmdAppDeviceAuth = 79;
    /** Command asking the device to sign a cloud token (request: JSON token, timestamp, appId; answer: type, sign). */
    public static final int CMD_DEVICE_SIGN = 66;
    /** Bytes of a BLE write that the link itself uses (ATT opcode and handle). */
    private static final int ATT_OVERHEAD = 3;
    private static final BleMsgManager INSTANCE = new BleMsgManager();
    private IBtDataUploadCallback mTransport;
    private BluetoothDeviceBean mInitDevice;
    private int mMsgId;
    private int mMsgMtu = 512;
    private int mMsgInterval;

    public static BleMsgManager getInstance() {
        return INSTANCE;
    }

    public void init(IBtDataUploadCallback transport) {
        mTransport = transport;
    }

    public void setMsgInterval(int msgInterval) {
        mMsgInterval = msgInterval;
    }

    public void setMsgMtu(int msgMtu) {
        mMsgMtu = msgMtu;
    }

    public int getMsgMtu() {
        return mMsgMtu;
    }

    public void initSuccess(BluetoothDeviceBean bluetoothDeviceBean) {
        Logger.i(TAG, "initSuccess--mtu=" + mMsgMtu);
        mInitDevice = bluetoothDeviceBean;
    }

    /** The device that completed init, null before. */
    public BluetoothDeviceBean getInitDevice() {
        return mInitDevice;
    }

    public void sendInit(BluetoothDeviceBean bluetoothDeviceBean) {
        sendRequestMsgNoEncryption(bluetoothDeviceBean, sBaseCmdAppDeviceAuth, 0xF1, new byte[]{1, 0});
    }

    public void sendAnswerMsgNoEncryption(BluetoothDeviceBean bluetoothDeviceBean, int cmd, int msgId, byte[] datas) {
        send(bluetoothDeviceBean, cmd, msgId, true, datas);
    }

    public void sendRequestMsgNoEncryption(BluetoothDeviceBean bluetoothDeviceBean, int cmd, int dataType, byte[] data) {
        sendRequestMsgNoEncryption(bluetoothDeviceBean, cmd, withDataType(dataType, data));
    }

    /** A frame's data: the data type byte, then data. */
    public static byte[] withDataType(int dataType, byte[] data) {
        byte[] datas = new byte[data.length + 1];
        datas[0] = (byte) dataType;
        System.arraycopy(data, 0, datas, 1, data.length);
        return datas;
    }

    public void sendRequestMsgNoEncryption(BluetoothDeviceBean bluetoothDeviceBean, int cmd, byte[] datas) {
        int msgId;
        synchronized (this) {
            msgId = mMsgId = (mMsgId + 1) & 0xFF;
        }
        send(bluetoothDeviceBean, cmd, msgId, false, datas);
    }

    public synchronized void resendMsg(int msgId, ArrayList<String> ackFlag, BleFileDataAck bleFileDataAck) {
        AckQueue.Ack ack = AckQueue.getInstance().getAck(msgId);
        Logger.i(TAG, "resendMsg--" + msgId + "--group " + bleFileDataAck.getAckGroup() + "--" + ackFlag + "--" + (ack != null));
        if (ack == null) return;
        for (String flag : ackFlag) {
            int index = Integer.parseInt(flag);
            if (index < ack.frames.size()) upload(ack.bean, ack.frames.get(index));
        }
    }

    private synchronized void send(BluetoothDeviceBean bean, int cmd, int msgId, boolean answer, byte[] datas) {
        int room = mMsgMtu - ATT_OVERHEAD - BleDataParser.HEADER_LENGTH;
        if (datas.length <= room) {
            upload(bean, BleDataParser.buildBleData(new BleData(new BleHeader(msgId, 0, 0, answer), new BlePayload(cmd, datas))));
            return;
        }
        List<byte[]> frames = new ArrayList<>();
        for (int offset = 0, index = 0; offset < datas.length; offset += room, index++) {
            int split = offset + room >= datas.length ? 2 : 1;
            frames.add(BleDataParser.buildBleData(new BleData(new BleHeader(msgId, split, index, answer),
                    new BlePayload(cmd, Arrays.copyOfRange(datas, offset, Math.min(datas.length, offset + room))))));
        }
        AckQueue.getInstance().addAck(msgId, bean, frames);
        for (int i = 0; i < frames.size(); i++) {
            if (i > 0) SystemClock.sleep(mMsgInterval);
            upload(bean, frames.get(i));
        }
    }

    private void upload(BluetoothDeviceBean bean, byte[] frame) {
        if (mTransport == null) {
            Logger.i(TAG, "no transport, frame dropped");
            return;
        }
        mTransport.onDataUpload(bean, frame);
    }
}
