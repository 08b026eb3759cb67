/*
 * The BLE frame format shared with the device, both ways (BleMsgManager builds with it):
 *   flags u8 (bits 0-1: 0 whole message, 1 more frames follow, 2 last frame; bit 7: answer)
 *   | msgId u8 | frame index u8 | cmdType u8 | data length u16 LE | data
 * where data[0] is the data type. Inside the data:
 *   device info (79/0): type | status | productKey[11] | mac[6] | mtu u16 LE | ...
 *   HTTP request (67): type | UTF-8 JSON {method, url, headers, body}
 *   split ack (255): type (the ack group, 0x11 for file data) | bitmap, bit i (LSB first) set
 *   when frame i arrived.
 */
package support;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.HttpRequestBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import bm.JsonUtils;

public class BleDataParser {
    public static final int HEADER_LENGTH = 6;
    private static final int FLAG_ANSWER = 0x80;

    /** The frame, or null when it is shorter than its header says. */
    public static BleData parseBleData(byte[] frame) {
        if (frame == null || frame.length < HEADER_LENGTH) return null;
        int length = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
        if (frame.length < HEADER_LENGTH + length) return null;
        BleHeader header = new BleHeader(frame[1] & 0xFF, frame[0] & 0x03, frame[2] & 0xFF, (frame[0] & FLAG_ANSWER) != 0);
        return new BleData(header, new BlePayload(frame[3] & 0xFF,
                Arrays.copyOfRange(frame, HEADER_LENGTH, HEADER_LENGTH + length)));
    }

    public static byte[] buildBleData(BleData bleData) {
        BleHeader header = bleData.getHeader();
        byte[] datas = bleData.getBlePayload().getDatas();
        byte[] frame = new byte[HEADER_LENGTH + datas.length];
        frame[0] = (byte) (header.getMsgSplit() | (header.isAnswer() ? FLAG_ANSWER : 0));
        frame[1] = (byte) header.getMsgId();
        frame[2] = (byte) header.getIndex();
        frame[3] = (byte) bleData.getBlePayload().getCmdType();
        frame[4] = (byte) datas.length;
        frame[5] = (byte) (datas.length >> 8);
        System.arraycopy(datas, 0, frame, HEADER_LENGTH, datas.length);
        return frame;
    }

    public static BleDeviceInfo parseDeviceInfo(byte[] datas) {
        return new BleDeviceInfo(new String(datas, 2, 11, StandardCharsets.UTF_8).trim(),
                ByteTools.byteArrToHex(Arrays.copyOfRange(datas, 13, 19)), (datas[19] & 0xFF) | (datas[20] & 0xFF) << 8);
    }

    public static HttpRequestBean parseHttpRequest(byte[] datas) {
        return JsonUtils.fromJson(new String(datas, 1, datas.length - 1, StandardCharsets.UTF_8), HttpRequestBean.class);
    }

    public static BleFileDataAck parseFileDataAck(byte[] datas) {
        ArrayList<String> missing = new ArrayList<>();
        for (int i = 0; i < (datas.length - 1) * 8; i++) {
            if ((datas[1 + i / 8] >> (i % 8) & 1) == 0) missing.add(String.valueOf(i));
        }
        return new BleFileDataAck(ByteTools.byteArrToHex(new byte[]{datas[0]}), missing);
    }
}
