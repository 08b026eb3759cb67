/*
 * The header of one BLE frame (layout in support.BleDataParser): the message id, whether the frame
 * is a whole message (0), one that more frames follow (1) or the last of a split message (2), the
 * frame's index within its message, and whether it answers a message of the other side.
 */
package com.pellanex.sdk.core.device.bt.entity;

public class BleHeader {
    private final int msgId;
    private final int msgSplit;
    private final int index;
    private final boolean answer;

    public BleHeader(int msgId, int msgSplit, int index, boolean answer) {
        this.msgId = msgId;
        this.msgSplit = msgSplit;
        this.index = index;
        this.answer = answer;
    }

    public int getMsgId() { return msgId; }
    public int getMsgSplit() { return msgSplit; }
    public int getIndex() { return index; }
    public boolean isAnswer() { return answer; }
}
