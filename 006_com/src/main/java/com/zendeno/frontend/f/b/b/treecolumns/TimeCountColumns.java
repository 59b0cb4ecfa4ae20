/*
 * Hotspot table columns that show "Inherent time" in the TIME unit as the value column and
 * "Invocations" in the COUNT unit as the second column.
 */
package com.zendeno.frontend.f.b.b.treecolumns;

import com.zendeno.frontend.d.b.panels.CallTree;

public class TimeCountColumns extends HotSpotTableModel
{
	public TimeCountColumns (HotSpotView view_)
	{
		super (view_);
	}

	@Override
	protected final String getValueHeader ()
	{
		return "Inherent time";
	}

	@Override
	protected final String getPercentHeader ()
	{
		return "Invocations";
	}

	@Override
	protected CallTree getValueUnit ()
	{
		return CallTree.TIME;
	}

	@Override
	protected CallTree getBaseUnit ()
	{
		return CallTree.COUNT;
	}
}
