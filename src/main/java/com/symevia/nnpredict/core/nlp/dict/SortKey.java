package com.symevia.nnpredict.core.nlp.dict;

/**
 * One node of a dictionary trie: the char that leads to it, its children sorted by that char, and
 * the value of the key that ends here, if any.
 */
public class SortKey implements Comparable<SortKey> {
    public final char key;
    /**
     * ContactDictionary.put keeps this array sorted by key. It starts empty, not null, so a leaf
     * can be iterated.
     */
    public SortKey[] children = new SortKey[0];
    public boolean ends = false;
    public Object value;

    public SortKey(char key) {
        this.key = key;
    }

    /**
     * Negative when this node's char sorts before c, positive after, 0 when equal.
     */
    public int compareChar(char c) {
        return Character.compare(key, c);
    }

    @Override
    public int compareTo(SortKey other) {
        return compareChar(other.key);
    }
}
