/*
 * Stand-in for the earbud vendor's LTV record (not served by any registry): only the members the
 * peripheral models call. On the wire: length u8 (type byte plus value), type u8, value; parse
 * returns the bytes used, 0 when they do not hold a whole record.
 */
package com.jieli.jl_rcsp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class LtvBean implements Parcelable {
    private int type;
    private byte[] data;

    public LtvBean(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public LtvBean(Parcel in) {
        this.type = in.readInt();
        this.data = in.createByteArray();
    }

    public int parse(byte[] bytes) {
        if (bytes == null || bytes.length < 2) return 0;
        int length = bytes[0] & 0xFF;
        if (length < 1 || bytes.length < length + 1) return 0;
        type = bytes[1] & 0xFF;
        data = Arrays.copyOfRange(bytes, 2, length + 1);
        return length + 1;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByteArray(data);
    }
}
