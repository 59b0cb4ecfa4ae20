/*
 * Builds a monitor graph's toolbar with the record, layout and help actions, separated and all at
 * bottom priority. The constructor sets graph before it calls build(), because addButtons reads
 * that field, which would otherwise still be null.
 */
package com.zendeno.frontend.lockinggraph;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class GraphToolbar extends com.zendeno.frontend.components.panels.ToolbarBase
{
	protected MonitorGraphBase graph;


	public GraphToolbar(MonitorGraphBase aGraph)
	{
		graph = aGraph;
		build();
	}

	
	@Override
	protected void addButtons(MenuBuilder aMenuBuilder)
	{
		aMenuBuilder.add(graph.getPanel().getRecordAction(), MenuBuilder.PRIORITY_BOTTOM);
		aMenuBuilder.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
		aMenuBuilder.add(graph.getLayoutAction(), MenuBuilder.PRIORITY_BOTTOM);
		aMenuBuilder.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
		aMenuBuilder.add(graph.getPanel().getContext().getHelpAction(), MenuBuilder.PRIORITY_BOTTOM);
	}
}
