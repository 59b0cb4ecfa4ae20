/*
 * Supplies the titles and value formats for the allocation hot spot table. The difference column
 * shows allocated memory as a size, and the base column shows allocation counts.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.treeview.hotspot.HotSpotTableModel;
import com.zendeno.frontend.framework.view.format.ValueKind;

public class AllocationCountView extends HotSpotTableModel
{
	public AllocationCountView(AllocationDataSource source)
	{
		super(source);
	}

	@Override
	protected final String getDifferenceTitle()
	{
		return "Allocated Memory";
	}

	@Override
	protected final String getBaseTitle()
	{
		return "Allocations";
	}

	@Override
	public ValueKind getDifferenceFormatter()
	{
		return ValueKind.SIZE;
	}

	@Override
	public ValueKind getBaseFormatter()
	{
		return ValueKind.COUNT;
	}
}
