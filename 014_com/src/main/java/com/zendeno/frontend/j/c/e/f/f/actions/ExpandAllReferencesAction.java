/*
 * Toolbar action that asks the incoming-reference tree to expand its selected node. Its labels are
 * set by ActionLabels.apply.
 */
package com.zendeno.frontend.j.c.e.f.f.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.heapwalker.graph.heap.actions.ActionLabels;
import com.zendeno.frontend.heapwalker2.IncomingTreeView;

import java.awt.event.ActionEvent;

public class ExpandAllReferencesAction extends ToolbarAction
{
	private IncomingTreeView owner;

	public ExpandAllReferencesAction(IncomingTreeView owner)
	{
		this.owner = owner;
		ActionLabels.apply(this);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.expandSelectedNode();
	}
}
