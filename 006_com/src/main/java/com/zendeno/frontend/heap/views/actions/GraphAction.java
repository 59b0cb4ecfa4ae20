/*
 * Toolbar action that shows a graph of the selected objects.
 */
package com.zendeno.frontend.heap.views.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.Icon;

public class GraphAction extends ViewModel
{
	private static final Icon ICON = FrontendUtil.loadImage("heap_data_16.png");
	
	public GraphAction(ViewHost host)
	{
		super(host, "graph");
		this.putValue(NAME, "Graph");
		this.putValue(SHORT_DESCRIPTION, "Show a graph of selected objects");
		this.putValue(SMALL_ICON, ICON);
	}
	
	protected String getSizeMode()
	{
		// An empty graph (zero nodes) routes to the "graphNotice" view, which has no label prefix.
		return this.getView().getGraphView().getGraph().getNodeCount() > 0 ? super.getSizeMode() : "graphNotice";
	}
	
}
