/*
 * Holds a node's foreground and background colours. Equality and the hash use only the node, so
 * two styles of the same node are equal whatever their colours.
 */
package com.zendeno.frontend.view.graph;

import app.linked.s;

import java.awt.Color;

class NodeStyle implements Cloneable {

	s node=null;

	Color foreground;

	Color background;

	public NodeStyle(s node) {
		super();

		this.node = node;
	}

	/**
	 * A shallow clone that shares the node and colour objects; it returns null if cloning fails.
	 */
	public NodeStyle copy() {
		try {
			return (NodeStyle) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof NodeStyle)) {
			return false;
		}

		NodeStyle other = (NodeStyle) obj;

		return (node != null) ? node.equals(other.node) : other.node == null;
	}

	public int hashCode() {
		return (node != null) ? node.hashCode() : 0;
	}
}
