/*
 * Kinds of views a path can be shown in. Each has a readable label, returned by toString, and a
 * separate identifier, returned by getId.
 */
package com.zendeno.frontend.pathtogc;

public enum PathViewType {
    BIGGEST_OBJECTS("biggest objects view", "biggestObjects"),
    GRAPH("reference graph", "referenceGraph"),
    TREE_INCOMING("tree of incoming references", "referenceTreeIncoming"),
    TREE_OUTGOING("tree of outgoing references", "referenceTreeOutgoing");

    private String label;
    private String id;

    PathViewType(String label, String id) {
        this.label = label;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
