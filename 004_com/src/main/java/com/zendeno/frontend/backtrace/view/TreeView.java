/*
 * Tree view whose frame is the result's collapsed tree when the panel's collapse check box is
 * selected, and the inherited frame otherwise. Selection is always enabled.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.AnnotatedNode;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.actions3.AnalysisAction;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.views.ViewContext;

public abstract class TreeView<R extends AnnotatedNode, D extends TreePanel<R>> extends AnalysisView<R, D> {

	public TreeView(ViewContext b, AnalysisAction createAction, NodeModel iconModel) {
		super(b, createAction, iconModel);
	}

	@Override
	protected CallTreeNode2 buildFrame(R data) {
		// Reads the check box at the time the frame is built, so a refresh after toggling switches
		// between the two trees.
		return createStackOptions() ? data.getResult().getCollapsedTree() : super.buildFrame(data);
	}
	
	@Override
	public boolean isSelectionEnabled() {
		return true;
	}

	protected boolean createStackOptions() {
		// The cast assumes the tree view is a TreePanel.
		return ((TreePanel)getTreeView()).isCollapseSelected();
	}
}
