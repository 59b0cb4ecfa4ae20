/*
 * Gives uniform sizes to the nodes that the layout context includes in its graph. initialize must
 * run before any other query. It keeps the context and sets each included node to 1.5 times the
 * base size on both axes. It takes maxSize as the largest entry at columns 0 and 2 across the four
 * rows of each node's port array, and sets the layer to 2. After that, width and height both equal
 * maxSize, the diameter is twice maxSize, and every node gets layer 2 as both its minimum and its
 * maximum.
 */
package app.layout.orthogonal.support;

import app.linked.Node3;
import app.linked.NodeCursor;
import app.layout.orthogonal.model.LayoutContext;
import app.layout.LayoutGraph;
import graph.transform.Console2;

class KandinskyNodeModel implements EdgeForceModel {

	private LayoutContext graph;

	private int layer = 0;
	private int baseSize;
	private int maxSize;

	public KandinskyNodeModel(int baseSize) {
		this.baseSize = baseSize;
	}

	public boolean isFixed() {
		return false;
	}

	public void initialize(LayoutContext context) {

		Console2.log(this, "Kandinsky Node Model !");

		graph = context;

		// Starting at 1 keeps width and height at least 1 even when every port entry is smaller.
		maxSize = 1;
		LayoutGraph o = (LayoutGraph) context.getGraph();
		for (NodeCursor nc = context.getGraph().nodes(); nc.ok(); nc.next()) {
			Node3 v = nc.node();
			if (context.isInGraph(v)) {
				o.setSize(nc.node(), baseSize * 1.5, baseSize * 1.5);
				int[][] geo = context.getPorts(v);
				maxSize = Math.max(maxSize, geo[0][0]);
				maxSize = Math.max(maxSize, geo[1][0]);
				maxSize = Math.max(maxSize, geo[2][0]);
				maxSize = Math.max(maxSize, geo[3][0]);
				maxSize = Math.max(maxSize, geo[0][2]);
				maxSize = Math.max(maxSize, geo[1][2]);
				maxSize = Math.max(maxSize, geo[2][2]);
				maxSize = Math.max(maxSize, geo[3][2]);
			}
		}

		layer = 2;
	}

	public boolean isActive(Node3 v) {
		return graph.isInGraph(v);
	}

	/**
	 returns the minimum layer for the given node.
	 */
	public int getMinLayer(Node3 v) {
		return layer;
	}

	public int getMaxLayer(Node3 v) {
		return layer;
	}

	public boolean isInGraph(Node3 v) {
		return isActive(v);
	}

	public double getDiameter() {
		return 2 * maxSize;
	}

	public int getPadding() {
		return 2;
	}

	public boolean isFlexible() {
		return true;
	}

	public int getWidth(Node3 v) {
		return maxSize;
	}

	public int getHeight(Node3 v) {
		return maxSize;
	}

	/**
	 * Called when finished
	 */
	public void finish() {
	}
}
