/*
 * A tree node with fixed data and children kept in the order they are added. addChild sets the
 * child's parent, so isRoot stays true only for a node never passed to addChild.
 */
package com.symevia.nnpredict.core.nlp.rule.trie;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of the rule trie holding one slot; the root has no parent.
 */
public class TrieNode {
    private final Object data;
    private TrieNode parent;
    private final Vector<TrieNode> children = new Vector<>();

    public TrieNode(Object data) {
        this.data = data;
    }

    public void addChild(TrieNode child) {
        child.parent = this;
        children.add(child);
    }

    public Enumeration<TrieNode> children() {
        return children.elements();
    }

    public Object getData() {
        return data;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }
}
