/*
 * Puts the mark and clear-mark actions, followed by a separator, ahead of the inherited record,
 * layout and help buttons. addButtons casts graph to LockingHistoryState, so using this toolbar
 * with any other graph type throws ClassCastException.
 */
package com.zendeno.frontend.lockinggraph;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class HistoryToolbar extends GraphToolbar
{
	public HistoryToolbar(MonitorGraphBase aGraph)
	{
		super(aGraph);
	}

	
	@Override
	protected void addButtons(MenuBuilder aMenuBuilder)
	{
		LockingHistoryState hs = (LockingHistoryState) graph;
		aMenuBuilder.add(hs.getMarkAction(), MenuBuilder.PRIORITY_BOTTOM);
		aMenuBuilder.add(hs.getClearAction(), MenuBuilder.PRIORITY_BOTTOM);
		aMenuBuilder.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
		super.addButtons(aMenuBuilder);
	}
}
