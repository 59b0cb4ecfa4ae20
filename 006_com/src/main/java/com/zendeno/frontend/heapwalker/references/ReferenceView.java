/*
 * Lists the reference views. Each one has a readable description, which toString returns, and a
 * separate key string, which getKey returns.
 */
package com.zendeno.frontend.heapwalker.references;

public enum ReferenceView {
	BIGGEST_OBJECTS("biggest objects view", "biggestObjects"),
	GRAPH("reference graph", "referenceGraph"),
	TREE_INCOMING("tree of incoming references", "referenceTreeIncoming"),
	TREE_OUTGOING("tree of outgoing references", "referenceTreeOutgoing");

	private String description;
	private String key;

	ReferenceView(String description, String key) {
		this.description = description;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

    @Override
    public String toString() {
        return description;
    }

}
