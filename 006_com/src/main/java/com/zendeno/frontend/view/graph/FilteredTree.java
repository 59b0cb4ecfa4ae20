package com.zendeno.frontend.view.graph;

import app.linked.Node3;

import java.awt.Color;

/**
 * One selected node of a GraphView with the colors it had before it was highlighted, so the
 * node can be restored when it leaves the selection. Entries are equal when they hold the same
 * node (the selection list is searched with a fresh entry).
 */
class FilteredTree {
	final Node3 node;
	Color nodeFill;
	Color partFill;

	FilteredTree(Node3 node) {
		this.node = node;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FilteredTree && ((FilteredTree) o).node == node;
	}

	@Override
	public int hashCode() {
		return node != null ? node.hashCode() : 0;
	}
}
