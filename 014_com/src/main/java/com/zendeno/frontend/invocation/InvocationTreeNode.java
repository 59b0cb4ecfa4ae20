/*
 * Marks an invocation tree node as hidden whenever its node state in the tree is not expanded;
 * expanded nodes stay visible.
 */
package com.zendeno.frontend.invocation;

import com.zendeno.frontend.f.b.aggregation.TreeNodeInfo;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadSettings;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadTreeNode;

public class InvocationTreeNode extends PayloadTreeNode
{
	public InvocationTreeNode(TreeNodeInfo info, PayloadSettings model)
	{
		super(info, model);
	}

	@Override
	protected boolean isHidden()
	{
		return !getTreeState().getNodeState().isExpanded();
	}
}
