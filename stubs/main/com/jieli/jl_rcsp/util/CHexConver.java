/*
 * Stand-in for the earbud vendor's byte conversion helper (not served by any registry): only the
 * members the streaming models call. Multi-byte values are big-endian; bit positions count from
 * the least significant bit.
 */
package com.jieli.jl_rcsp.util;

public class CHexConver {

    public static String byte2HexStr(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static boolean checkBitValue(byte value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    public static byte setBitValue(byte value, int bit, boolean set) {
        return (byte) writeBitValue(value, bit, set);
    }

    public static boolean readBitValue(int value, int bit) {
        return ((value >>> bit) & 1) == 1;
    }

    public static int writeBitValue(int value, int bit, boolean set) {
        return set ? value | (1 << bit) : value & ~(1 << bit);
    }

    public static int byteToInt(byte value) {
        return value & 0xFF;
    }

    public static byte intToByte(int value) {
        return (byte) value;
    }

    public static byte[] int2byte2(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBigBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] shortToBigBytes(short value) {
        return int2byte2(value);
    }
}
