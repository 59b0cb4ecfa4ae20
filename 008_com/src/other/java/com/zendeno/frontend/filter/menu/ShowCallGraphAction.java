/*
 * Tree action that switches the main window's CPU view to the thread recorded in the selected
 * profile node's method reference. The name, icons, tooltip and two-line toolbar text are set as
 * action values when it is built.
 */
package com.zendeno.frontend.filter.menu;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.threadtree.ThreadTreeTimePanel;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.window.components.treeview.action.TreeAction;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowCallGraphAction extends TreeAction {
	private static final Icon largeIcon = GuiHelper.loadIcon("create_graph_selected_24.png");
	private static final Icon smallIcon = GuiHelper.loadIcon("create_graph_selected_16.png");
	
	private ThreadTreeTimePanel host;

	public ShowCallGraphAction(ThreadTreeTimePanel host) {
		this.host = host;
		
		putValue(NAME, "Show Call Graph");
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue(SHORT_DESCRIPTION, "Generate a new call graph and show the selected node.");
		putValue("toolbarText", new String[] {"Show", "Graph"});
	}

	@Override
	public void perform(TreePath treePath) {
		// The path must end in a ProfileTreeNode.
		ProfileTreeNode node = (ProfileTreeNode) treePath.getLastPathComponent();
		CallNodeData entry = node.getClassInfo();
		ClassInfo methodRef = node.getMethodRef();
		// A node without class info or method reference is ignored.
		if (entry == null || methodRef == null)
			return;
		
		CpuView cpuView = host.getMainWindow().getViewManager().getView(CpuView.class);
		// Only the thread id of the method reference is passed on to the CPU view.
		cpuView.setSelectedThread(methodRef.getThreadId());
	}

}
