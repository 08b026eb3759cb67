/*
 * Holds one audio or video frame together with the peripheral it came from, its data type,
 * sequence number, frame size, timestamp, CRC and raw bytes. Fields are filled through chained
 * setters or rebuilt from a Parcel, and the Parcel constructor must read fields in the same order
 * that writeToParcel writes them. The audio/video checks go through getDeviceType, which depends
 * on the peripheral and falls back to 0 when none is set.
 */
package com.jieli.jl_rcsp.model.command.streaming.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralParam;
import com.jieli.jl_rcsp.util.CHexConver;
import com.jieli.jl_rcsp.util.RcspUtil;

/**
 * 音频或视频数据
 */
public class FrameData implements Parcelable {
    /**
     * Source of the device type and index; may be null, in which case both derived getters return
     * 0.
     */
    private PeripheralParam peripheral;
    private int dataType;
    private int seq;
    private int frameSize;
    private long timestamp;
    private short crc;
    private byte[] data;

    public FrameData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * means changing both methods together.
     */
    public FrameData(Parcel in) {
        this.peripheral = in.readParcelable(PeripheralParam.class.getClassLoader());
        this.dataType = in.readInt();
        this.seq = in.readInt();
        this.frameSize = in.readInt();
        this.timestamp = in.readLong();
        // The CRC is parcelled with writeInt, so the narrowing cast restores the 16-bit value,
        // e.g. a stored short -1 is written as int -1 and read back as short -1.
        this.crc = (short) in.readInt();
        this.data = in.createByteArray();
    }

    /**
     * Android uses this Creator to rebuild FrameData instances and arrays from a Parcel.
     */
    public static final Creator<FrameData> CREATOR = new Creator<FrameData>() {
        @Override
        public FrameData createFromParcel(Parcel in) {
            return new FrameData(in);
        }

        @Override
        public FrameData[] newArray(int size) {
            return new FrameData[size];
        }
    };

    public short getCrc() {
        return crc;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * 外设类型
     *
     * @return 1表示音频，2表示视频，未设置外设时为0
     */
    public int getDeviceType() {
        if (peripheral == null) return 0;
        return peripheral.getType();
    }

    public int getFrameSize() {
        return frameSize;
    }

    /**
     * Returns 0 when no peripheral is set, so callers cannot tell a missing peripheral from a real
     * index of 0.
     */
    public int getIndex() {
        if (peripheral == null) return 0;
        return peripheral.getIndex();
    }

    public PeripheralParam getPeripheral() {
        return peripheral;
    }

    public int getSeq() {
        return seq;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 是否是音频数据
     *
     * @return true表示音频数据，false非音频数据
     */
    public boolean isAudioFrame() {
        return getDeviceType() == 1;
    }

    /**
     * 是否是视频数据
     *
     * @return true表示视频数据，false非视频数据
     */
    public boolean isVideoFrame() {
        return getDeviceType() == 2;
    }

    /**
     * Every setter returns this, so a frame can be built in one chained expression.
     */
    public FrameData setCrc(short crc) {
        this.crc = crc;
        return this;
    }

    public FrameData setData(byte[] data) {
        this.data = data;
        return this;
    }

    public FrameData setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public FrameData setFrameSize(int frameSize) {
        this.frameSize = frameSize;
        return this;
    }

    public FrameData setPeripheral(PeripheralParam peripheral) {
        this.peripheral = peripheral;
        return this;
    }

    public FrameData setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public FrameData setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    @Override
    public String toString() {
        // dataType is shown through StreamingData.printDataType, e.g. 3 prints as
        // DATA_TYPE_FRAME(3), and the data bytes are shown as a hex string.
        return "FrameData{" +
                "peripheral=" + peripheral +
                ",\ndataType=" + StreamingData.printDataType(dataType) +
                ", seq=" + RcspUtil.formatInt(seq) +
                ", frameSize=" + RcspUtil.formatInt(frameSize) +
                ", timestamp=" + RcspUtil.formatTime(timestamp) +
                ", crc=" + RcspUtil.formatInt(crc) +
                ",\ndata=" + CHexConver.byte2HexStr(data) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested peripheral is written first, matching the read order in the Parcel
        // constructor.
        dest.writeParcelable(this.peripheral, flags);
        dest.writeInt(this.dataType);
        dest.writeInt(this.seq);
        dest.writeInt(this.frameSize);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.crc);
        dest.writeByteArray(this.data);
    }
}
