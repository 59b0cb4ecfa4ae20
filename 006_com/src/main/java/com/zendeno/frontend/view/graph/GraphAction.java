/*
 * Base for toolbar actions bound to one graph view, which can also be set after construction
 * through setGraph.
 */
package com.zendeno.frontend.view.graph;

import com.welneria.framework.gui.ToolbarAction;

public abstract class GraphAction extends ToolbarAction {

	protected GraphView graph;
	
	public GraphAction(GraphView graph) {
		this.graph = graph;
	}

	public GraphAction() {
	}
	
	public void setGraph(GraphView g) {
		graph = g;
	}
	
}
