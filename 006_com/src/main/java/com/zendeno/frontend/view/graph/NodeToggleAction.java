/*
 * Background graph action that records which sides, left or right or both, it applies to. The
 * flags are fixed at construction and read through getLeft and getRight.
 */
package com.zendeno.frontend.view.graph;

public class NodeToggleAction extends BackgroundGraphAction {

	private boolean left;
	private boolean right;
	
	public NodeToggleAction(boolean left, boolean right) {
		this.left = left;
		this.right = right;
	}
	
	public NodeToggleAction(GraphView graph, boolean left, boolean right) {
		super(graph);
		this.left = left;
		this.right = right;
	}
	
	public boolean getLeft() {
		return left;
	}
	
	public boolean getRight() {
		return right;
	}
	
}
