/*
 * Stand-in for the earbud vendor's streaming peripheral address (not served by any registry): the
 * peripheral type (1 microphone, 2 camera) and its index, parcelled in that order.
 */
package com.jieli.jl_rcsp.model.command.streaming.transfer;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralParam implements Parcelable {
    private final int type;
    private final int index;

    public PeripheralParam(int type, int index) {
        this.type = type;
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(index);
    }

    public static final Creator<PeripheralParam> CREATOR = new Creator<PeripheralParam>() {
        @Override
        public PeripheralParam createFromParcel(Parcel in) {
            return new PeripheralParam(in.readInt(), in.readInt());
        }

        @Override
        public PeripheralParam[] newArray(int size) {
            return new PeripheralParam[size];
        }
    };
}
