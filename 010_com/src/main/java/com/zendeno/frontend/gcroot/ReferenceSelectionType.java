/*
 * Kinds of reference view, each pairing a message label, returned by toString, with a fixed key
 * string returned by getKey.
 */
package com.zendeno.frontend.gcroot;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public enum ReferenceSelectionType {
    BIGGEST_OBJECTS(HeapWalkerMessages.getString("reference.selection.type.biggest.objects"), "biggestObjects"),
    GRAPH(HeapWalkerMessages.getString("reference.selection.type.graph"), "referenceGraph"),
    TREE_INCOMING(HeapWalkerMessages.getString("reference.selection.type.tree.incoming"), "referenceTreeIncoming"),
    TREE_OUTGOING(HeapWalkerMessages.getString("reference.selection.type.tree.outgoing"), "referenceTreeOutgoing");

    private final String label;
    /**
     * The key does not change with the message text, unlike the label that toString returns.
     */
    private final String key;

    ReferenceSelectionType(String label, String key) {
        this.label = label;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return label;
    }
}
