/*
 * Tree action for the call tree node at the end of a path. It builds that node's path entries with
 * ThreadTreeModel under the profile's current aggregation mode and hands them to the context to
 * show the matching threads. The context stored at construction is used on every invocation.
 */
package com.zendeno.frontend.sections.shared.actions.calltree;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.tree.action.AbstractTreeAction;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowThreadsAction extends AbstractTreeAction {
	private static final Icon icon = DialogUtil.loadIcon("thread_16.png");

	private CallTreeContext context;

	public ShowThreadsAction(CallTreeContext context) {
		this.context = context;
		setName4(CommonMessages.getString("show.threads.action"));
		putValue(SMALL_ICON, icon);
		putValue(SHORT_DESCRIPTION, CommonMessages.getString("show.threads.description"));
	}

	@Override
	public void performOnPath(TreePath path) {
		// The cast requires the path to end in a CallTreeNode; any other node type throws
		// ClassCastException.
		CallTreeNode node = (CallTreeNode)path.getLastPathComponent();
		List pathEntries = ThreadTreeModel.buildPathEntries(node, context.getTreeModel().getSession().getProfile().getAggregationMode());
		context.showThreads(pathEntries);
	}

}
