/*
 * Stores string keys in a trie whose children are kept sorted by char and searched by binary
 * search, and each key's end node holds its value. put, add and insert are one operation, as are
 * matchPrefixes, find and lookup, and likewise entries and getEntries. load fills the trie from a
 * file with null values.
 */
package com.symevia.nnpredict.core.nlp.dict;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.symevia.nnpredict.search.BinarySearch;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A trie of string keys on SortKey nodes. A lookup gives every stored key that is a prefix of the
 * text, shortest first, with its value.
 */
public class ContactDictionary<V> {
    /**
     * The root's char never becomes part of a key, since lookups and collect start below it.
     */
    private final SortKey root = new SortKey('\0');

    /**
     * A key stored again replaces the earlier value.
     */
    public void put(String key, V value) {
        SortKey node = root;
        for (int i = 0; i < key.length(); i++) {
            int idx = BinarySearch.binarySearch(node.children, key.charAt(i));
            if (idx < 0) {
                // A negative result is treated as -(insertion point) - 1, so this recovers where
                // the new char belongs.
                idx = -(idx + 1);
                // Inserting at that point keeps children sorted, which the binary search needs:
                // children a and c with the char b give -2, so b lands at index 1.
                SortKey[] grown = new SortKey[node.children.length + 1];
                System.arraycopy(node.children, 0, grown, 0, idx);
                System.arraycopy(node.children, idx, grown, idx + 1, node.children.length - idx);
                grown[idx] = new SortKey(key.charAt(i));
                node.children = grown;
            }
            node = node.children[idx];
        }
        // An empty key marks the root itself, so entries then reports an empty key, but
        // matchPrefixes never does, since it checks a node only after stepping into it.
        node.ends = true;
        node.value = value;
    }

    public void add(String key, V value) {
        put(key, value);
    }

    public void insert(String key, V value) {
        put(key, value);
    }

    @SuppressWarnings("unchecked")
    public List<Map.Entry<String, V>> matchPrefixes(String text) {
        List<Map.Entry<String, V>> found = new ArrayList<>();
        SortKey node = root;
        for (int i = 0; i < text.length(); i++) {
            int idx = BinarySearch.binarySearch(node.children, text.charAt(i));
            // The walk stops at the first char with no child, and keys match only from the start
            // of the text: keys ab and abc against abcd give ab, then abc.
            if (idx < 0) {
                break;
            }
            node = node.children[idx];
            if (node.ends) {
                found.add(new AbstractMap.SimpleImmutableEntry<>(text.substring(0, i + 1), (V) node.value));
            }
        }
        return found;
    }

    public List<Map.Entry<String, V>> find(String text) {
        return matchPrefixes(text);
    }

    public List<Map.Entry<String, V>> lookup(String text) {
        return matchPrefixes(text);
    }

    /**
     * All entries in key order.
     */
    public Set<Map.Entry<String, V>> entries() {
        // The set keeps the depth-first order of collect, which with sorted children puts ab
        // before abc before b.
        Set<Map.Entry<String, V>> all = new LinkedHashSet<>();
        collect(root, new StringBuilder(), all);
        return all;
    }

    public Set<Map.Entry<String, V>> getEntries() {
        return entries();
    }

    @SuppressWarnings("unchecked")
    private void collect(SortKey node, StringBuilder prefix, Set<Map.Entry<String, V>> all) {
        if (node.ends) {
            all.add(new AbstractMap.SimpleImmutableEntry<>(prefix.toString(), (V) node.value));
        }
        for (SortKey child : node.children) {
            prefix.append(child.key);
            collect(child, prefix, all);
            // Drops the char just appended so sibling branches reuse the same builder.
            prefix.setLength(prefix.length() - 1);
        }
    }

    /**
     * Reads a UTF-8 file from the assets, or from dir + "/" + path, one key per line, the whole line
     * being the key; empty lines are skipped. Returns false when the file can't be read.
     */
    public boolean load(boolean fromAssets, Context context, AssetManager assets, String dir, String path) {
        try {
            InputStream is = fromAssets ? assets.open(path) : new FileInputStream(dir + "/" + path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The line is the key as it stands, spaces included; nothing is trimmed.
                if (!line.isEmpty()) {
                    put(line, null);
                }
            }
            reader.close();
            return true;
        } catch (IOException e) {
            Log.e("NNPredict", "load dict " + path + " failed: " + e);
            return false;
        }
    }
}
