/*
 * An allocation view whose content is an AllocationCallTreeView built on the memory view, with
 * this view as its parent.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.views.LiveMemoryView;

public class LiveAllocationView extends AllocationView
{
	public LiveAllocationView(LiveMemoryView owner)
	{
		super(owner);
	}

	@Override
	protected AllocationViewBase createContentView()
	{
		return new AllocationCallTreeView(getMemoryView(), this);
	}
}
