/*
 * Reads ints and chars in sequence from a byte array, moving a shared cursor that starts at 0 by
 * each value's width; release drops the array reference.
 */
package com.symevia.nnpredict.buffer;

import com.symevia.nnpredict.core.nlp.util.ByteUtils;

/**
 * Sequential reader of ints and chars from a byte array.
 */
public class ByteReader {
    int position;
    byte[] buffer;

    public ByteReader(byte[] buffer) {
        this.buffer = buffer;
    }

    public int readInt() {
        int r = ByteUtils.getInt(buffer, position);
        position += 4;
        return r;
    }

    public char readChar() {
        char r = ByteUtils.getChar(buffer, position);
        // A char takes two bytes, so the cursor moves by 2 here.
        position += 2;
        return r;
    }

    public void release() {
        this.buffer = null;
    }

    @Override
    protected void finalize() {
        release();
    }
}
