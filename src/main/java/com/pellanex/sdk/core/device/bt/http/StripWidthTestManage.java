/*
 * The device's link bandwidth test (command 127), driven by the device: each "next" asks for one
 * more full frame of test data (data type 1) while sending is on; the test data the device sends
 * is counted while receiving is on. stopSend and stopReceiver end one direction and log its rate;
 * closeStripWidth ends the test, logs both, and leaves a fresh test for the next "next".
 */
package com.pellanex.sdk.core.device.bt.http;

import android.os.SystemClock;

import bm.Logger;

import com.pellanex.sdk.core.device.bt.BleMsgManager;

import support.BleDataParser;

public class StripWidthTestManage {
    private static final String TAG = "StripWidthTestManage";
    private static final StripWidthTestManage INSTANCE = new StripWidthTestManage();
    private boolean sending = true, receiving = true;
    private long sentBytes, receivedBytes, startTime;

    public static StripWidthTestManage getInstance() {
        return INSTANCE;
    }

    public synchronized void next() {
        if (!sending) return;
        if (startTime == 0) startTime = SystemClock.elapsedRealtime();
        // A whole frame: the MTU less the link's 3 bytes, the frame header and the data type.
        byte[] data = new byte[BleMsgManager.getInstance().getMsgMtu() - 3 - BleDataParser.HEADER_LENGTH - 1];
        sentBytes += data.length;
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(BleMsgManager.getInstance().getInitDevice(), 127, 1, data);
    }

    public synchronized void reciverData(int msgId, byte[] data) {
        if (!receiving) return;
        if (startTime == 0) startTime = SystemClock.elapsedRealtime();
        receivedBytes += data.length;
        Logger.i(TAG, "reciverData--" + msgId + "--total " + receivedBytes);
    }

    public synchronized void stopReceiver() {
        receiving = false;
        Logger.i(TAG, "received " + rate(receivedBytes) + " B/s");
    }

    public synchronized void stopSend() {
        sending = false;
        Logger.i(TAG, "sent " + rate(sentBytes) + " B/s");
    }

    public synchronized void closeStripWidth() {
        Logger.i(TAG, "closeStripWidth--sent " + rate(sentBytes) + " B/s, received " + rate(receivedBytes) + " B/s");
        sending = receiving = true;
        sentBytes = receivedBytes = startTime = 0;
    }

    private long rate(long bytes) {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        return startTime == 0 || elapsed <= 0 ? 0 : bytes * 1000 / elapsed;
    }
}
