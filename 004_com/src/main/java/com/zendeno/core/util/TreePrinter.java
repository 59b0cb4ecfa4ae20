package com.zendeno.core.util;

/**
 * Prints one line per node, indented three spaces per level; e.g. a grandchild gets six spaces.
 */
public class TreePrinter implements NodeVisitor<Object> {
	private final StringBuffer buffer = new StringBuffer();
	private int depth = 0;

	/**
	 * Always returns true so the whole tree is printed.
	 */
	public boolean preVisit(Object node) {
		for (int i = 0; i < depth; i++) {
			buffer.append(" ");
		}
		buffer.append(node).append("\n");
		depth += 3;
		return true;
	}

	public void postVisit(Object node) {
		// Undoes the indent added in preVisit once the subtree is done.
		depth -= 3;
	}

	public boolean isDone() {
		return false;
	}

	public boolean postVisitShouldRemove(Object node) {
		return false;
	}

	public String getText() {
		return buffer.toString();
	}
}
