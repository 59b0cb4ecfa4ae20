/*
 * Size-sorted tree model for the biggest-objects view whose root is a group node with no object,
 * bound to this model.
 */
package com.zendeno.frontend.biggestobjects;

import com.zendeno.frontend.heapwalker.tree.ObjectTreeNode;
import com.zendeno.frontend.heapwalker.tree.SizeSortedTreeView;

public class BiggestObjectsTreeModel extends SizeSortedTreeView
{
	public BiggestObjectsTreeModel(BiggestObjectsView2 owner)
	{
		super(owner);
	}

	@Override
	protected ObjectTreeNode createRoot()
	{
		return new ObjectGroupNode(null, this);
	}
}
