/*
 * A tree visitor that clears each visited trace node's extraLines once its children are done;
 * TraceNode.write runs it after writing.
 */
package com.zendeno.core.model;

import com.zendeno.core.util.DefaultVisitor;

class ExtraClearingVisitor extends DefaultVisitor {
	final TraceNode node;

	ExtraClearingVisitor(TraceNode node) {
		this.node = node;
	}

	public void clearExtraLines(TraceNode node) {
		node.extraLines = null;
	}

	public void postVisit(Object element) {
		clearExtraLines((TraceNode) element);
	}
}
