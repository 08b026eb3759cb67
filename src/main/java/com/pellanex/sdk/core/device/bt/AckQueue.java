/*
 * The split messages sent to a device that wait for its ack (command 255), by message id: the
 * device and the frames, so the frames it missed can be sent again.
 */
package com.pellanex.sdk.core.device.bt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AckQueue {
    private static final AckQueue INSTANCE = new AckQueue();
    private final ConcurrentHashMap<Integer, Ack> mAcks = new ConcurrentHashMap<>();

    public static AckQueue getInstance() {
        return INSTANCE;
    }

    public static class Ack {
        final BluetoothDeviceBean bean;
        final List<byte[]> frames;

        Ack(BluetoothDeviceBean bean, List<byte[]> frames) {
            this.bean = bean;
            this.frames = frames;
        }
    }

    public void addAck(int msgId, BluetoothDeviceBean bean, List<byte[]> frames) {
        mAcks.put(msgId, new Ack(bean, frames));
    }

    public Ack getAck(int msgId) {
        return mAcks.get(msgId);
    }

    public void removeAck(int msgId) {
        mAcks.remove(msgId);
    }
}
