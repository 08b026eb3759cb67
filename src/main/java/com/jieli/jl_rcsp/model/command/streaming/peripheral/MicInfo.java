/*
 * Describes a microphone peripheral, type 1, by the audio types and sample rates it supports. Each
 * is stored on the wire as a 32-bit bitmask in the payload that follows the PeripheralInfo number
 * byte. convertPayload builds the two masks for the constructor, and parse rebuilds both arrays
 * from them after super.parse has split the raw data. A bit at position i stands for entry i of
 * AUDIO_TYPE_ARRAY or AUDIO_SAMPLE_RATE_ARRAY.
 */
package com.jieli.jl_rcsp.model.command.streaming.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.constant.RcspConstant;
import com.jieli.jl_rcsp.util.CHexConver;
import com.jieli.jl_rcsp.util.RcspUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 麦克风信息
 */
public class MicInfo extends PeripheralInfo {
    private int[] audioTypes;
    private int[] sampleRates;

    /**
     * Empty microphone: number 0 and both masks 0.
     */
    public MicInfo() {
        this(0, new int[0], new int[0]);
    }

    public MicInfo(int number, int[] audioTypes, int[] sampleRates) {
        super(1, number, convertPayload(audioTypes, sampleRates));
        this.audioTypes = audioTypes;
        this.sampleRates = sampleRates;
    }

    /**
     * Reads the base-class fields first, then the two arrays in the order writeToParcel writes
     * them.
     */
    public MicInfo(Parcel in) {
        super(in);
        this.audioTypes = in.createIntArray();
        this.sampleRates = in.createIntArray();
    }

    /**
     * Values not found in their lookup array, or found at position 32 or beyond, set no bit. For
     * example, sample rates at positions 0 and 2 set bits 0 and 2, and listing a value twice sets
     * its bit once.
     */
    private static byte[] convertPayload(int[] audioTypes, int[] sampleRates) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int audioFlags = 0;
        try {
            if (null != audioTypes) {
                for (int audioType : audioTypes) {
                    int index = RcspConstant.findArrayIndex(RcspConstant.AUDIO_TYPE_ARRAY, audioType);
                    if (index >= 0 && index < 32) {
                        audioFlags = CHexConver.writeBitValue(audioFlags, index, true);
                    }
                }
            }
            bos.write(CHexConver.intToBigBytes(audioFlags));
            // Reset so the sample-rate mask starts empty instead of inheriting the audio-type
            // bits.
            audioFlags = 0;
            if (null != sampleRates) {
                for (int sampleRate : sampleRates) {
                    int index = RcspConstant.findArrayIndex(RcspConstant.AUDIO_SAMPLE_RATE_ARRAY, sampleRate);
                    if (index >= 0 && index < 32) {
                        audioFlags = CHexConver.writeBitValue(audioFlags, index, true);
                    }
                }
            }
            bos.write(CHexConver.intToBigBytes(audioFlags));
        } catch (IOException e) {
        }
        return bos.toByteArray();
    }

    @Override
    public int parse(byte[] data) {
        int size = super.parse(data);
        if (size <= 0) return size;
        // A 0 result on a type or length mismatch leaves audioTypes and sampleRates unchanged,
        // though super.parse has already replaced number and payload.
        if (getType() != 1) return 0;
        byte[] payload = getPayload();
        // Eight bytes: the audio-type mask, then the sample-rate mask, each a big-endian int as
        // ByteBuffer reads by default.
        if (null == payload || payload.length < 8) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int audioFlags = buffer.getInt();
        List<Integer> audioTypeList = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            boolean isSet = CHexConver.readBitValue(audioFlags, i);
            // Bits beyond the array's length are skipped, and results follow bit order, so the
            // lowest set bit gives the first entry.
            if (isSet && i < RcspConstant.AUDIO_TYPE_ARRAY.length) {
                audioTypeList.add(RcspConstant.AUDIO_TYPE_ARRAY[i]);
            }
        }
        audioTypes = new int[audioTypeList.size()];
        for (int j = 0; j < audioTypeList.size(); j++) {
            audioTypes[j] = audioTypeList.get(j);
        }
        audioFlags = buffer.getInt();
        List<Integer> sampleRateList = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            boolean isSet = CHexConver.readBitValue(audioFlags, i);
            if (isSet && i < RcspConstant.AUDIO_SAMPLE_RATE_ARRAY.length) {
                sampleRateList.add(RcspConstant.AUDIO_SAMPLE_RATE_ARRAY[i]);
            }
        }
        sampleRates = new int[sampleRateList.size()];
        for (int i = 0; i < sampleRateList.size(); i++) {
            sampleRates[i] = sampleRateList.get(i);
        }
        return size;
    }

    public int[] getAudioTypes() {
        return audioTypes;
    }

    public int[] getSampleRates() {
        return sampleRates;
    }

    @Override
    public String toString() {
        return "MicInfo{" +
                "number=" + RcspUtil.formatInt(getNumber()) +
                ", audioTypes=" + Arrays.toString(audioTypes) +
                ", sampleRates=" + Arrays.toString(sampleRates) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeIntArray(audioTypes);
        dest.writeIntArray(sampleRates);
    }

    public static final Parcelable.Creator<MicInfo> CREATOR = new Parcelable.Creator<MicInfo>() {
        @Override
        public MicInfo createFromParcel(Parcel in) {
            return new MicInfo(in);
        }

        @Override
        public MicInfo[] newArray(int size) {
            return new MicInfo[size];
        }
    };
}
