/*
 * Base LTV record for a streaming peripheral: the LtvBean type tells the kind of device, seen here
 * as 1 for a microphone and 2 for a camera. The value holds a one-byte number followed by a
 * kind-specific payload. Subclasses build the payload and pass it to the constructor, which
 * prepends the number; on parse this class splits off number and payload first, and subclasses
 * then decode the payload. The index field travels only through Parcel, never through the LTV
 * data.
 */
package com.jieli.jl_rcsp.model.command.streaming.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.constant.RcspConstant;
import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.util.CHexConver;
import com.jieli.jl_rcsp.util.RcspUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * 外设属性
 */
public class PeripheralInfo extends LtvBean {
    private int number;
    private byte[] payload;
    /**
     * Defaults to -1 until setIndex is called, and is not part of the LTV value.
     */
    private int index = -1;

    public PeripheralInfo() {
        this(0, 0, new byte[0]);
    }

    public PeripheralInfo(int type, int number, byte[] payload) {
        super(type, convertData(number, payload));
        this.number = number;
        this.payload = payload;
    }

    public PeripheralInfo(Parcel in) {
        super(in);
        this.number = in.readInt();
        this.payload = in.createByteArray();
        this.index = in.readInt();
    }

    /**
     * Only the low 8 bits of number are written, so a number of 256 encodes as 0, and a null
     * payload leaves just the number byte.
     */
    private static byte[] convertData(int number, byte[] payload) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(number);
        try {
            if (null != payload) {
                bos.write(payload);
            }
        } catch (IOException e) {
        }
        return bos.toByteArray();
    }

    @Override
    public int parse(byte[] data) {
        int size = super.parse(data);
        // A non-positive size from LtvBean.parse is passed through unchanged, and an empty value
        // yields 0 without touching the fields.
        if (size <= 0) return size;
        byte[] value = getData();
        if (null == value || value.length < 1) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(value);
        number = CHexConver.byteToInt(buffer.get());
        // Everything after the number byte becomes the payload, so a one-byte value gives an
        // empty, non-null array.
        payload = new byte[buffer.remaining()];
        if (buffer.hasRemaining()) {
            buffer.get(payload);
        }
        return size;
    }

    public int getNumber() {
        return number;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Setters change only this object's fields and return it for chaining.
     */
    public PeripheralInfo setNumber(int number) {
        this.number = number;
        return this;
    }

    public PeripheralInfo setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public PeripheralInfo setIndex(int index) {
        this.index = index;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must mirror the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(number);
        dest.writeByteArray(payload);
        dest.writeInt(index);
    }

    @Override
    public String toString() {
        return "PeripheralInfo{" +
                "deviceType=" + RcspConstant.printDeviceType(getType()) +
                ", number=" + RcspUtil.formatInt(number) +
                ", index=" + RcspUtil.formatInt(index) +
                ", payload=" + CHexConver.byte2HexStr(payload) +
                '}';
    }

    /**
     * Gives the type name followed by the number; for example, type 2 with number 1 gives CAMERA1.
     */
    public static String printPeripheralName(PeripheralInfo info) {
        if (null == info) return "null";
        String name;
        switch (info.getType()) {
            case 2:
                name = "CAMERA";
                break;
            case 1:
                name = "MIC";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        return name + info.getNumber();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses type and number only, so differences in payload and index are ignored. The
        // exact-class check keeps a CameraInfo from equalling a plain PeripheralInfo with the same
        // type and number.
        if (null == obj || getClass() != obj.getClass()) return false;
        PeripheralInfo that = (PeripheralInfo) obj;
        return getType() == that.getType() && number == that.number;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), number);
    }

    public static final Parcelable.Creator<PeripheralInfo> CREATOR = new Parcelable.Creator<PeripheralInfo>() {
        @Override
        public PeripheralInfo createFromParcel(Parcel in) {
            return new PeripheralInfo(in);
        }

        @Override
        public PeripheralInfo[] newArray(int size) {
            return new PeripheralInfo[size];
        }
    };
}
