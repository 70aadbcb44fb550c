/*
 * Stand-in for the outside library org.gardavan.lang, which is not available here.
 */
package org.gardavan.lang.util;

/**
 * Converts doubles to and from 8 big-endian bytes of their IEEE 754 bits.
 */
public abstract class BytesConvertor {
    /**
     * Writes the 8 bytes of the value at the offset and returns the count written, 8.
     */
    public static int double2Bytes(double value, byte[] data, int offset) {
        long bits = Double.doubleToRawLongBits(value);
        for (int i = 0; i < 8; ++i) {
            data[offset + i] = (byte) (bits >>> (56 - 8 * i));
        }
        return 8;
    }

    public static double bytes2Double(byte[] data, int offset) {
        long bits = 0;
        for (int i = 0; i < 8; ++i) {
            bits = (bits << 8) | (data[offset + i] & 0xFF);
        }
        return Double.longBitsToDouble(bits);
    }
}
