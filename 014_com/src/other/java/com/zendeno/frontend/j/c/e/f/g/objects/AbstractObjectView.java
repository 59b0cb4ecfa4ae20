/*
 * Base object view that passes selection, refresh and the overhead flag to its owning tree view.
 * The overhead flag is read from and written to the owner's snapshot info. Subclasses supply the
 * rest of the view.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.zendeno.frontend.views.heapwalker.graph.heap.ObjectViewBase;
import com.zendeno.frontend.pathtogc.PathSelection;

import java.util.List;

public abstract class AbstractObjectView extends ObjectViewBase
{
	private AbstractTreeView owner;

	public AbstractObjectView(AbstractTreeView owner)
	{
		// The owner serves both as the context source and as the view argument of the base class.
		super(owner.getContext(), owner);
		this.owner = owner;
	}

	protected AbstractTreeView getOwner()
	{
		return owner;
	}

	@Override
	public List<PathSelection> getSelections()
	{
		// Selections are whatever the owner currently reports as selected items.
		return owner.getSelectedItems();
	}

	@Override
	protected void refresh()
	{
		owner.refreshNodes();
	}

	@Override
	protected boolean isOverheadEnabled()
	{
		return owner.getSnapshotInfo().isOverheadEnabled();
	}

	@Override
	public void setOverheadEnabled(boolean overheadEnabled)
	{
		// The flag is stored in the owner's snapshot info, so isOverheadEnabled reads back the
		// same value.
		owner.getSnapshotInfo().setOverheadEnabled(overheadEnabled);
	}
}
