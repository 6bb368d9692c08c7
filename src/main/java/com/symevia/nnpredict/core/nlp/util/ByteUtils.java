/*
 * Reads big-endian values, masking each byte with 0xff so negative bytes don't sign-extend.
 */
package com.symevia.nnpredict.core.nlp.util;

/**
 * Reads big-endian values from a byte array.
 */
public class ByteUtils {

    public static int getInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    public static char getChar(byte[] buffer, int offset) {
        // Bytes 0x01 0x02 give char 0x0102.
        return (char) (((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff));
    }
}
