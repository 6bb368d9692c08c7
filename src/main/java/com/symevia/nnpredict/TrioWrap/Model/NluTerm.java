/*
 * Holds one token of an analyzed query: its text, tag, offset and position, probability, slot and
 * trailing-wildcard flags, and an optional parsed date. The constructors differ only in which of
 * word, ner, offset, position, prob and isSlot they accept. Any value not given falls back to ner
 * OTHER, offset and position -1, prob 0 and both flags false. The two timestamp getters turn a
 * missing date into a sentinel: an empty string or -1.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.symevia.nnpredict.time.DateFields;

public class NluTerm {
    public String word;
    public String ner;
    public int offset;
    public int position;
    public float prob;
    public boolean isSlot;
    public boolean trailingWild;
    /**
     * Null unless set after construction; both timestamp getters check it first.
     */
    public DateFields timestamp;

    /**
     * No constructor sets these two, so they start as null and false.
     */
    public String normWord;
    public boolean prvSpace;

    public NluTerm(String word) {
        this.word = word;
        this.ner = NERType.OTHER;
        this.offset = -1;
        this.position = -1;
        this.trailingWild = false;
        this.isSlot = false;
    }

    public NluTerm(String word, String ner) {
        this.word = word;
        this.ner = ner;
        this.offset = -1;
        this.position = -1;
        this.trailingWild = false;
        this.isSlot = false;
    }

    public NluTerm(String word, String ner, int offset) {
        this.word = word;
        this.ner = ner;
        this.offset = offset;
        this.position = -1;
        this.trailingWild = false;
        this.isSlot = false;
    }

    public NluTerm(String word, String ner, boolean isSlot) {
        this.word = word;
        this.ner = ner;
        this.offset = -1;
        this.position = -1;
        this.trailingWild = false;
        this.isSlot = isSlot;
    }

    public NluTerm(String word, String ner, int offset, float prob) {
        this.word = word;
        this.ner = ner;
        this.offset = offset;
        this.prob = prob;
        this.position = -1;
        this.trailingWild = false;
        this.isSlot = false;
    }

    public NluTerm(String word, int offset) {
        this.word = word;
        this.ner = NERType.OTHER;
        this.offset = offset;
        this.position = -1;
        this.trailingWild = false;
        this.isSlot = false;
    }

    public NluTerm(String word, int offset, int position) {
        this.word = word;
        this.ner = NERType.OTHER;
        this.offset = offset;
        this.position = position;
        this.trailingWild = false;
        this.isSlot = false;
    }

    /**
     * Delegates to DateFields.format, so the text layout comes from that class.
     */
    public String getTimeStamp() {
        if (timestamp == null) {
            return "";
        } else {
            return timestamp.format();
        }
    }

    /**
     * A -1 result is what a term with no date returns.
     */
    public long getTimeStampLong() {
        if (timestamp == null) {
            return -1;
        } else {
            return timestamp.toMillis();
        }
    }

    @Override
    public String toString() {
        // For example, new NluTerm("Paris", NERType.ADDR) prints as Paris:ADDR.
        return word + ':' + ner;
    }
}
