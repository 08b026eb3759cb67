/*
 * Encodes and decodes one packet of streamed data: a 12-byte header (command id, type byte
 * carrying the data type and an end-packet flag, a reserved byte, payload length, sequence number,
 * offset), then an 11-byte frame-info block only when the offset is 0, then the payload. parse
 * reads that layout from bytes and fills the fields through the chained setters, and toData writes
 * the same layout back from the fields. printDataType turns the type constants into readable names
 * for this class and for FrameData. The object can also be parcelled, with the read and write
 * order kept identical.
 */
package com.jieli.jl_rcsp.model.command.streaming.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;
import com.jieli.jl_rcsp.util.CHexConver;
import com.jieli.jl_rcsp.util.RcspUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 流式数据
 */
public class StreamingData implements IDataOp, Parcelable {
    /**
     * These values occupy the low 7 bits of the type byte; bit 7 carries the end-packet flag.
     */
    public static final int DATA_TYPE_HEAD = 0x01;
    public static final int DATA_TYPE_RAW = 0x02;
    public static final int DATA_TYPE_FRAME = 0x03;

    private int cmdId; //主命令
    private int dataType;
    /**
     * Stored on the wire as bit 7 of the type byte rather than as its own field.
     */
    private boolean isEndPacket;
    private byte reserved;
    private int seq;
    private int offset;
    public int frameSize;
    private long timestamp;
    private short crc;
    /**
     * Written and read as a single byte, so only values 0 to 255 survive a round trip through
     * toData and parse.
     */
    private int index;
    private byte[] payload;

    /**
     * Defaults everything to zero with an empty, non-null payload.
     */
    public StreamingData() {
        this(0, 0, false, 0, 0,
                0, 0, (short) 0, 0, new byte[0]);
    }

    public StreamingData(int cmdId, int dataType, boolean isEndPacket, int seq, int offset,
                         int frameSize, long timestamp, short crc, int index, byte[] payload) {
        this.cmdId = cmdId;
        this.dataType = dataType;
        this.isEndPacket = isEndPacket;
        this.reserved = 0;
        this.seq = seq;
        this.offset = offset;
        this.frameSize = frameSize;
        this.timestamp = timestamp;
        this.crc = crc;
        this.index = index;
        this.payload = payload;
    }

    /**
     * Field order must mirror writeToParcel exactly, including the reserved byte and the boolean
     * written as a byte.
     */
    public StreamingData(Parcel in) {
        cmdId = in.readInt();
        dataType = in.readInt();
        isEndPacket = in.readByte() != 0;
        reserved = in.readByte();
        seq = in.readInt();
        offset = in.readInt();
        frameSize = in.readInt();
        timestamp = in.readLong();
        // crc travels as an int in the Parcel, so this cast restores the original short.
        crc = (short) in.readInt();
        index = in.readInt();
        payload = in.createByteArray();
    }

    public static final Creator<StreamingData> CREATOR = new Creator<StreamingData>() {
        @Override
        public StreamingData createFromParcel(Parcel in) {
            return new StreamingData(in);
        }

        @Override
        public StreamingData[] newArray(int size) {
            return new StreamingData[size];
        }
    };

    /**
     * Values other than the three constants still print, e.g. 5 becomes DATA_TYPE_UNKNOWN(5).
     */
    public static String printDataType(int dataType) {
        String ret;
        switch (dataType) {
            case DATA_TYPE_HEAD:
                ret = "DATA_TYPE_HEAD(" + dataType + ")";
                break;
            case DATA_TYPE_RAW:
                ret = "DATA_TYPE_RAW(" + dataType + ")";
                break;
            case DATA_TYPE_FRAME:
                ret = "DATA_TYPE_FRAME(" + dataType + ")";
                break;
            default:
                ret = "DATA_TYPE_UNKNOWN(" + dataType + ")";
                break;
        }
        return ret;
    }

    public int getCmdId() {
        return cmdId;
    }

    public short getCrc() {
        return crc;
    }

    public int getDataType() {
        return dataType;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public int getIndex() {
        return index;
    }

    public int getOffset() {
        return offset;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getReserved() {
        return reserved;
    }

    public int getSeq() {
        return seq;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEndPacket() {
        return isEndPacket;
    }

    @Override
    public int parse(byte[] data) {
        // 12 bytes is the fixed header: 2 command id, 1 type, 1 reserved, 2 payload length, 2
        // sequence, 4 offset; anything shorter returns 0 and leaves the object unchanged.
        if (data == null || data.length < 12) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int cmdId = buffer.getShort() & 0xFFFF;
        byte typeValue = buffer.get();
        // The low 7 bits give the data type and bit 7 gives the end-packet flag, e.g. 0x83 means
        // DATA_TYPE_FRAME and end packet.
        int dataType = typeValue & 0x7F;
        boolean isEndPacket = CHexConver.checkBitValue(typeValue, 7);
        byte reserved = buffer.get();
        int payloadLength = buffer.getShort() & 0xFFFF;
        int seq = buffer.getShort() & 0xFFFF;
        int offset = buffer.getInt();
        if (offset == 0) {
            // 首包附带帧信息：帧大小、时间戳、CRC、序号
            payloadLength += (2 + 1 + 4 + 4);
        }
        // Worked example: offset 0 with a declared length of 100 needs 111 more bytes after the
        // header, 123 in total; if fewer remain, 0 is returned before any field is touched.
        if (buffer.remaining() < payloadLength) return 0;
        // Fields are only assigned once the length check passes, so a short buffer never leaves a
        // half-filled object.
        setCmdId(cmdId).setDataType(dataType).setEndPacket(isEndPacket)
                .setReserved(reserved).setSeq(seq).setOffset(offset);
        if (offset == 0) {
            // Frame info is read in wire order: 4-byte frame size, 4-byte time converted by
            // RcspUtil.intToTimeV1, 2-byte CRC, then the 1-byte index.
            setFrameSize(buffer.getInt()).setTimestamp(RcspUtil.intToTimeV1(buffer.getInt()))
                    .setCrc(buffer.getShort()).setIndex(CHexConver.byteToInt(buffer.get()));
        }
        // The payload takes every byte still left in the buffer, not just the declared length, so
        // any trailing bytes become part of it.
        byte[] payload = new byte[buffer.remaining()];
        if (buffer.hasRemaining()) {
            buffer.get(payload);
        }
        setPayload(payload);

        // After the payload is read the position equals data.length, so a successful parse returns
        // the full input length.
        return buffer.position();
    }

    public StreamingData setCmdId(int cmdId) {
        this.cmdId = cmdId;
        return this;
    }

    public StreamingData setCrc(short crc) {
        this.crc = crc;
        return this;
    }

    public StreamingData setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public StreamingData setEndPacket(boolean endPacket) {
        isEndPacket = endPacket;
        return this;
    }

    public StreamingData setFrameSize(int frameSize) {
        this.frameSize = frameSize;
        return this;
    }

    public StreamingData setIndex(int index) {
        this.index = index;
        return this;
    }

    public StreamingData setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public StreamingData setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public StreamingData setReserved(byte reserved) {
        this.reserved = reserved;
        return this;
    }

    public StreamingData setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public StreamingData setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    @Override
    public byte[] toData() {
        // Writes the same layout that parse reads, with the fields in the same order.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(CHexConver.int2byte2(cmdId));
            // Puts the end-packet flag into bit 7 of the data type byte, the inverse of the split
            // done in parse.
            outputStream.write(CHexConver.setBitValue(CHexConver.intToByte(dataType), 7, isEndPacket));
            outputStream.write(reserved);
            // The length field counts only the payload, not the frame-info block; parse adds those
            // 11 bytes itself when the offset is 0. A null payload is encoded as length 0.
            outputStream.write(CHexConver.int2byte2(null == payload ? 0 : payload.length));
            outputStream.write(CHexConver.int2byte2(seq));
            outputStream.write(CHexConver.intToBigBytes(offset));
            // Frame info is written only for the first packet of a frame, which is the one with
            // offset 0, matching parse.
            if (offset == 0) {
                outputStream.write(CHexConver.intToBigBytes(frameSize));
                outputStream.write(CHexConver.intToBigBytes(RcspUtil.timeToInt(timestamp)));
                outputStream.write(CHexConver.shortToBigBytes(crc));
                // OutputStream.write(int) keeps only the low 8 bits of index.
                outputStream.write(index);
            }
            if (null != payload) {
                outputStream.write(payload);
            }
        } catch (IOException ignored) {
        }
        // The empty catch is needed because OutputStream.write(byte[]) declares IOException; a
        // ByteArrayOutputStream does not throw it in practice, so the collected bytes are always
        // returned.
        return outputStream.toByteArray();
    }

    @Override
    public String toString() {
        return "StreamingData{" +
                "cmdId=" + RcspUtil.formatInt(cmdId) +
                ", dataType=" + printDataType(dataType) +
                ", isEndPacket=" + isEndPacket +
                ", reserved=" + reserved +
                ",\nseq=" + RcspUtil.formatInt(seq) +
                ", offset=" + RcspUtil.formatInt(offset) +
                ", frameSize=" + RcspUtil.formatInt(frameSize) +
                ", timestamp=" + RcspUtil.formatTime(timestamp) +
                ", crc=" + RcspUtil.formatInt(crc) +
                ", index=" + index +
                ",\npayload=" + CHexConver.byte2HexStr(payload) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here is the read order of the Parcel constructor; change both together.
        dest.writeInt(this.cmdId);
        dest.writeInt(this.dataType);
        dest.writeByte(this.isEndPacket ? (byte) 1 : (byte) 0);
        dest.writeByte(this.reserved);
        dest.writeInt(this.seq);
        dest.writeInt(this.offset);
        dest.writeInt(this.frameSize);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.crc);
        dest.writeInt(this.index);
        dest.writeByteArray(this.payload);
    }
}
