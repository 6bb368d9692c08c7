package com.symevia.nnpredict.search;

import com.symevia.nnpredict.core.nlp.dict.SortKey;

/**
 * Used to do binary search.
 */
public class BinarySearch {
    /**
     * Use binary search to locate a key in a sorted array
     *
     * @param sts  sorted array
     * @param word key to locate
     * @return the index of the key, or -(insertion point + 1) if it is absent
     */
    public static int binarySearch(SortKey[] sts, SortKey word) {

        // An empty array returns -1, which equals -(0 + 1), the same result as an absent key with
        // insertion point 0.
        int d = sts.length - 1;
        if (sts.length < 1) {
            return d;
        }
        int u = 0;
        int m;
        int result;
        while (u <= d) {
            // The unsigned shift halves the sum correctly even if u + d overflows int.
            m = (u + d) >>> 1;
            result = sts[m].compareTo(word);
            if (result < 0) {
                u = m + 1;
            } else if (result > 0) {
                d = m - 1;
            } else {
                return m;
            }
        }
        // Here u is the insertion point, so a miss always gives a negative value. For example, a
        // key above all 3 elements gives -(3 + 1) = -4.
        return -(u + 1);
    }

    /**
     * Use binary search to locate a character in a sorted array
     *
     * @param sts  sorted array
     * @param word character to locate
     * @return the index of the character, or -(insertion point + 1) if it is absent
     */
    public static int binarySearch(SortKey[] sts, char word) {

        int d = sts.length - 1;
        if (sts.length < 1) {
            return d;
        }
        int u = 0;
        int m;
        int result;
        while (u <= d) {
            m = (u + d) >>> 1;
            // Same search, but the order comes from compareChar, so the array must be sorted in
            // that char order.
            result = sts[m].compareChar(word);
            if (result < 0) {
                u = m + 1;
            } else if (result > 0) {
                d = m - 1;
            } else {
                return m;
            }
        }
        return -(u + 1);
    }
}
