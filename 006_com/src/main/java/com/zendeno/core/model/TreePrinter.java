/*
 * A visitor that renders a TraceNode tree as text, one line per node showing its id and line
 * number. preVisit prints the node and deepens the indent by three spaces, and postVisit takes
 * them back.
 */
package com.zendeno.core.model;

import com.zendeno.core.util.DefaultVisitor;

class TreePrinter extends DefaultVisitor {
	private int depth = 0;

	final StringBuffer buffer;

	final TraceNode node;

	TreePrinter(TraceNode node, StringBuffer buffer) {
		this.node = node;
		this.buffer = buffer;
	}

	public boolean printNode(TraceNode node) {
		for (int i = 0; i < this.depth; i++) {
			this.buffer.append(" ");
		}
		this.buffer.append(node.getObjectId()).append(" (ln: ").append(node.getLineNumber()).append(")");

		this.buffer.append("\n");
		this.depth += 3;
		return true;
	}

	public void unindent(TraceNode node) {
		this.depth -= 3;
	}

	public void postVisit(Object element) {
		unindent((TraceNode) element);
	}

	public boolean preVisit(Object element) {
		return printNode((TraceNode) element);
	}
}
