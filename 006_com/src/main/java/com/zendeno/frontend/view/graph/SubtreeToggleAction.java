/*
 * NodeToggleAction subtype with no behaviour of its own; GraphMouseHandler runs it to collapse one
 * side of a node.
 */
package com.zendeno.frontend.view.graph;

public class SubtreeToggleAction extends NodeToggleAction {

	public SubtreeToggleAction(boolean left, boolean right) {
		super(left, right);
	}

	public SubtreeToggleAction(GraphView graph, boolean left, boolean right) {
		super(graph, left, right);
	}

}
