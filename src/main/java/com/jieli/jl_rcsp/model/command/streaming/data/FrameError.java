/*
 * Pairs a frame that could not be handled with an integer reason code so both can be passed on
 * together, including across a Parcel. The nested FrameData is parcelled first and the reason
 * second.
 */
package com.jieli.jl_rcsp.model.command.streaming.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 错误帧数据
 */
public class FrameError implements Parcelable {
    private FrameData frameData;
    private int reason;

    public FrameError() {
    }

    /**
     * Reads the nested frame before the reason, the same order writeToParcel uses; swapping either
     * side breaks unparcelling.
     */
    public FrameError(Parcel in) {
        this.frameData = in.readParcelable(FrameData.class.getClassLoader());
        this.reason = in.readInt();
    }

    public static final Creator<FrameError> CREATOR = new Creator<FrameError>() {
        @Override
        public FrameError createFromParcel(Parcel in) {
            return new FrameError(in);
        }

        @Override
        public FrameError[] newArray(int size) {
            return new FrameError[size];
        }
    };

    public FrameData getFrameData() {
        return frameData;
    }

    public int getReason() {
        return reason;
    }

    public FrameError setFrameData(FrameData frameData) {
        this.frameData = frameData;
        return this;
    }

    public FrameError setReason(int reason) {
        this.reason = reason;
        return this;
    }

    @Override
    public String toString() {
        return "FrameError{" +
                "frameData=" + frameData +
                ", reason=" + reason +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested frame goes through FrameData's own writeToParcel, so changes to its layout
        // carry over here.
        dest.writeParcelable(this.frameData, flags);
        dest.writeInt(this.reason);
    }
}
