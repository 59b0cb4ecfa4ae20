/*
 * An allocation view whose content is an AllocationHotSpotsView built on the memory view, with
 * this view passed as its parent.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.views.LiveMemoryView;

public class SnapshotAllocationView extends AllocationView
{
	public SnapshotAllocationView(LiveMemoryView owner)
	{
		super(owner);
	}

	@Override
	protected AllocationViewBase createContentView()
	{
		return new AllocationHotSpotsView(getMemoryView(), this);
	}
}
