/*
 * Call tree comparison node that wraps a diff node with its tree model and uses "inv." as its
 * label; CallTreeComparison.createNode creates one for each node it is asked for.
 */
package com.zendeno.frontend.f.b.comparison;

import com.zendeno.frontend.view.diff.DiffTreeNode;
import com.zendeno.frontend.calltree.DiffCallTreeNode;
import com.zendeno.frontend.calltree.NodeTreeModel;

public class InvocationComparisonTree extends DiffCallTreeNode
{
	public InvocationComparisonTree (DiffTreeNode delegate_, NodeTreeModel source_)
	{
		super (delegate_, source_);
	}

	@Override
	protected String getLabel ()
	{
		return "inv.";
	}
}
