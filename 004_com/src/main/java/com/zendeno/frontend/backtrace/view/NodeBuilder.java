/*
 * Builds analysis views from tree nodes and gives access to a node list, a button panel and the
 * view context.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.analysis.backtrace.nodes.ActionButtonPanel;
import com.zendeno.frontend.actions3.ActionSettings;
import com.zendeno.frontend.views.analysis.backtrace.nodes.AnalysisView;
import com.zendeno.frontend.actions3.NodeModel;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public interface NodeBuilder
{
	/**
	 * Creates the analysis view for one tree node from its frame locations and action settings.
	 */
	AnalysisView buildNode(DefaultMutableTreeNode callTreeNode, List<FrameLocation> keys, ActionSettings actionSettings);
	void setNodes(List<NodeModel> nodeList);
	ActionButtonPanel getButtonPanel();
	ViewContext getView();
}
