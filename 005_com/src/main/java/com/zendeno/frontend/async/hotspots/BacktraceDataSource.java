/*
 * Declares what a backtrace data source provides: building a view item from a tree node, frames
 * and view options, accepting a list of node actions, and returning an action menu and a section.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.analysis.views.ActionMenu;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.views.cpu.backtraces.analysis.ViewOptions;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public interface BacktraceDataSource {
	TreeNodeItem buildView(DefaultMutableTreeNode graph, List<ObjectLocation> frames, ViewOptions options);

	void setNodes(List<NodeAction> temp);

	ActionMenu getDataSource3();

	AbstractSection getTreeModel();
}
