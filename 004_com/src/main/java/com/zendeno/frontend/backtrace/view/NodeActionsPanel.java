/*
 * Extends the thread-tree column actions with the tree view's collapse button at high priority and
 * then the panel's own actions.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.actions.ActionListBuilder;
import com.zendeno.frontend.display.base.tree.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;

public class NodeActionsPanel extends ThreadTreeColumns
{
	public NodeActionsPanel(NodeTreeView treeView)
	{
		super(treeView);
	}

	protected NodeTreeView getAnalysisView()
	{
		// The cast holds while super.getTree returns the NodeTreeView given to the constructor.
		return (NodeTreeView)super.getTree();
	}

	@Override
	protected void addActions(ActionListBuilder builder)
	{
		super.addActions(builder);
		// Superclass actions come first, then the high-priority collapse button, then the panel's
		// buttons.
		builder.add(getAnalysisView().getButtonPanel().getCollapseButton(), ActionListBuilder.PRIORITY_HIGH);
		getAnalysisView().getPanel().addActions(builder);
	}

	@Override
	protected CallTreeView getTree()
	{
		// This delegates to getAnalysisView, which calls super.getTree, so the override does not
		// recurse.
		return getAnalysisView();
	}
}
