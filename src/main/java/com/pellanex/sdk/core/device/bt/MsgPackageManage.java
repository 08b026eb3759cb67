/*
 * Joins split messages: the frames of a message id are collected until all up to its last frame
 * (split 2) have arrived; the whole message then goes to the distribute handler as an unsplit one
 * would, for the device that initialised (BleMsgManager).
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * All map access is synchronized; init must supply the handler before any message completes, as
 * the joined message is posted to it.
 */
public class MsgPackageManage {
    private static final MsgPackageManage INSTANCE = new MsgPackageManage();
    private Handler mHandler;
    /**
     * Message id to frame data by index; the TreeMap joins frames in index order whatever order
     * they arrive in.
     */
    private final HashMap<Integer, TreeMap<Integer, byte[]>> mPackages = new HashMap<>();
    /**
     * Set only when the last frame (split 2) arrives: its index plus one.
     */
    private final HashMap<Integer, Integer> mFrameCounts = new HashMap<>();

    public static MsgPackageManage getInstance() {
        return INSTANCE;
    }

    public void init(Handler handler) {
        mHandler = handler;
    }

    public synchronized void clear() {
        mPackages.clear();
        mFrameCounts.clear();
    }

    public synchronized void handlePackageMsg(BleData bleData) {
        BleHeader header = bleData.getHeader();
        int msgId = header.getMsgId();
        TreeMap<Integer, byte[]> frames = mPackages.get(msgId);
        if (frames == null) mPackages.put(msgId, frames = new TreeMap<>());
        // A frame resent under the same index replaces the earlier copy, so it is not counted
        // twice.
        frames.put(header.getIndex(), bleData.getBlePayload().getDatas());
        if (header.getMsgSplit() == 2) mFrameCounts.put(msgId, header.getIndex() + 1);
        Integer count = mFrameCounts.get(msgId);
        // With last index 3 the count is 4: frames 0, 2 and 3 give size 3 and wait; once frame 1
        // arrives the size reaches 4 and the message is joined.
        if (count == null || frames.size() < count) return;
        mPackages.remove(msgId);
        mFrameCounts.remove(msgId);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] datas : frames.values()) whole.write(datas, 0, datas.length);
        Message message = new Message();
        message.what = bleData.getBlePayload().getCmdType();
        // Split 0 and index 0 make the handler treat it as an unsplit message.
        message.obj = new BleData(new BleHeader(msgId, 0, 0, header.isAnswer()),
                new BlePayload(message.what, whole.toByteArray()));
        Bundle bundle = new Bundle();
        // Null until BleMsgManager.initSuccess has run.
        bundle.putSerializable("BluetoothDeviceBean", BleMsgManager.getInstance().getInitDevice());
        message.setData(bundle);
        mHandler.sendMessage(message);
    }
}
