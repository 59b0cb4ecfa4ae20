package com.zendeno.frontend.view.graph;

/**
 * Graph panel that only forwards its constructor arguments to GraphPanel.
 */
public class GraphViewBase extends GraphPanel {

	public GraphViewBase(boolean refresh, boolean show) {
		super(refresh, show);
	}

	public GraphViewBase(GraphView wrapped, boolean refresh, boolean show) {
		super(wrapped, refresh, show);
	}

}
