/*
 * Describes a camera peripheral, type 2, by its video codecs, frame size and maximum frame rate.
 * It converts these fields to and from the payload that follows the number byte in PeripheralInfo.
 * The constructor encodes through convertPayload, and parse decodes after super.parse has split
 * the raw data. Both use one layout: a codec bitmask, width, height and a frame-rate byte.
 */
package com.jieli.jl_rcsp.model.command.streaming.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.constant.RcspConstant;
import com.jieli.jl_rcsp.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 摄像头信息
 */
public class CameraInfo extends PeripheralInfo {
    private int[] codecs;
    private int width;
    private int height;
    private int maxFps;

    /**
     * Empty camera: number 0 and no codecs, so the encoded bitmask is 0.
     */
    public CameraInfo() {
        this(0, new int[0], 0, 0, 0);
    }

    public CameraInfo(int number, int[] codecs, int width, int height, int maxFps) {
        super(2, number, convertPayload(codecs, width, height, maxFps));
        this.codecs = codecs;
        this.width = width;
        this.height = height;
        this.maxFps = maxFps;
    }

    /**
     * Reads fields in the order writeToParcel writes them, after the base-class fields.
     */
    public CameraInfo(Parcel in) {
        super(in);
        this.codecs = in.createIntArray();
        this.width = in.readInt();
        this.height = in.readInt();
        this.maxFps = in.readInt();
    }

    /**
     * Each codec sets the bit whose position is its index in VIDEO_TYPE_ARRAY, and codecs not
     * found there or at position 32 or above are dropped. For example, a codec at position 3 sets
     * bit 3, and listing it twice sets that bit once.
     */
    private static byte[] convertPayload(int[] codecs, int width, int height, int maxFps) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int codecFlags = 0;
        try {
            if (null != codecs) {
                for (int codec : codecs) {
                    int index = RcspConstant.findArrayIndex(RcspConstant.VIDEO_TYPE_ARRAY, codec);
                    if (index >= 0 && index < 32) {
                        codecFlags = CHexConver.writeBitValue(codecFlags, index, true);
                    }
                }
            }
            bos.write(CHexConver.intToBigBytes(codecFlags));
            bos.write(CHexConver.int2byte2(width));
            bos.write(CHexConver.int2byte2(height));
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a frame rate above
            // 255 wraps.
            bos.write(maxFps);
        } catch (IOException e) {
        }
        return bos.toByteArray();
    }

    @Override
    public int parse(byte[] data) {
        int size = super.parse(data);
        if (size <= 0) return size;
        // Returns 0 on a type or length mismatch, but super.parse has already replaced number and
        // payload, while codecs, width and height keep their old values.
        if (getType() != 2) return 0;
        byte[] payload = getPayload();
        // Nine bytes: a 4-byte big-endian int, two shorts and one byte, as read below.
        if (null == payload || payload.length < 9) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int codecFlags = buffer.getInt();
        List<Integer> codecList = new ArrayList<>();
        // Codecs come back in bit order, not the order given to the constructor, and bits past the
        // end of VIDEO_TYPE_ARRAY are ignored.
        for (int i = 0; i < 32; i++) {
            boolean isSet = CHexConver.readBitValue(codecFlags, i);
            if (isSet && i < RcspConstant.VIDEO_TYPE_ARRAY.length) {
                codecList.add(RcspConstant.VIDEO_TYPE_ARRAY[i]);
            }
        }
        codecs = new int[codecList.size()];
        for (int i = 0; i < codecList.size(); i++) {
            codecs[i] = codecList.get(i);
        }
        width = buffer.getShort();
        height = buffer.getShort();
        maxFps = CHexConver.byteToInt(buffer.get());
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeIntArray(codecs);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(maxFps);
    }

    public int[] getCodecs() {
        return codecs;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxFps() {
        return maxFps;
    }

    @Override
    public String toString() {
        return "CameraInfo{" +
                "number=" + getNumber() +
                ", codecs=" + Arrays.toString(codecs) +
                ", WxH=" + width + "x" + height +
                ", maxFps=" + maxFps +
                '}';
    }

    public static final Parcelable.Creator<CameraInfo> CREATOR = new Parcelable.Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel in) {
            return new CameraInfo(in);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };
}
