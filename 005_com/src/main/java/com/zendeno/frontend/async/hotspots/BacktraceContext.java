/*
 * Exposes what a backtrace header's action panel reads: the selected row, the frontend, the tree
 * view and the model.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;

public interface BacktraceContext {
	TreeNodeItem getSelectedRow();

	FrontendContext getFrontend();

	NodeAction getTreeView();

	ViewPanel getModel();
}
