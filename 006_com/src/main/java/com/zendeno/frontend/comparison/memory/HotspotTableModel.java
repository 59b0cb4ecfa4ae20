/*
 * Fixes the hot-spot columns for allocations: allocated memory in size units as the main value and
 * allocation count as the secondary one.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.d.b.panels.CallTree;

public class HotspotTableModel extends com.zendeno.frontend.f.b.b.treecolumns.HotSpotTableModel
{
	public HotspotTableModel(HotspotComparisonView owner)
	{
		super(owner);
	}

	@Override
	protected final String getValueHeader()
	{
		return "Allocated memory";
	}

	@Override
	protected final String getPercentHeader()
	{
		return "Allocations";
	}

	@Override
	protected CallTree getValueUnit()
	{
		return CallTree.SIZE;
	}

	@Override
	protected CallTree getBaseUnit()
	{
		return CallTree.COUNT;
	}
}
