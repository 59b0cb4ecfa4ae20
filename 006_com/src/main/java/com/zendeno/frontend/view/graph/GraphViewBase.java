package com.zendeno.frontend.view.graph;

/**
 * Expand action of a graph view that only forwards its constructor arguments to NodeToggleAction.
 */
public class GraphViewBase extends NodeToggleAction {

	public GraphViewBase(boolean refresh, boolean show) {
		super(refresh, show);
	}

	public GraphViewBase(GraphView wrapped, boolean refresh, boolean show) {
		super(wrapped, refresh, show);
	}

}
