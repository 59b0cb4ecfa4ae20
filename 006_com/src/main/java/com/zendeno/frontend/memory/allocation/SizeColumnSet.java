/*
 * Tree panel for an allocation view whose model is a SizeColumn, which reports values as sizes.
 * The selection mode is 4 when the view is sortable and 1 otherwise.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.TreePanel;

class SizeColumnSet extends TreePanel
{
	final AbstractAllocationView view;

	SizeColumnSet(AbstractAllocationView view, AbstractCallTreeView treeView)
	{
		super(treeView);
		this.view = view;
	}

	public CallTree createModel()
	{
		return new SizeColumn(view);
	}

	protected int getSelectionMode()
	{
		return view.isSortable2() ? 4 : 1;
	}
}
