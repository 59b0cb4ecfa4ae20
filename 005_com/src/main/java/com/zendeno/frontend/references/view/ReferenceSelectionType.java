/*
 * Lists the four reference views a user can choose. Each pairs a localized label, returned by
 * toString for display, with a fixed key string returned by getKey.
 */
package com.zendeno.frontend.references.view;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

/**
 * A reference view that can be selected.
 */
public enum ReferenceSelectionType {

    BIGGEST_OBJECTS(HeapWalkerMessages.getString("reference.selection.type.biggest.objects"), "biggestObjects"),
    GRAPH(HeapWalkerMessages.getString("reference.selection.type.graph"), "referenceGraph"),
    TREE_INCOMING(HeapWalkerMessages.getString("reference.selection.type.tree.incoming"), "referenceTreeIncoming"),
    TREE_OUTGOING(HeapWalkerMessages.getString("reference.selection.type.tree.outgoing"), "referenceTreeOutgoing");

    private final String label;

    private final String key;

    private ReferenceSelectionType(String label, String key) {
        this.label = label;
        this.key = key;
    }

    /**
     * Unlike the label, which comes from the message bundle, the key is a constant camel-case
     * identifier.
     */
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return label;
    }

}
