/*
 * Holds one row of the allocation class table: a name, a SessionConfig value and two ValueDelta
 * figures. The first figure is served as the difference and the second as the base. The name
 * doubles as the label, and no secondary description or tooltip is given.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.treeview.hotspot.HotSpotItem;
import com.zendeno.frontend.table.TableItemInfo;
import com.zendeno.settings.SessionConfig;

public class AllocationRow implements TableItemInfo, HotSpotItem
{
	private String name;
	private SessionConfig value;
	private ValueDelta first;
	private ValueDelta second;

	public AllocationRow(String name, SessionConfig method, ValueDelta first, ValueDelta second)
	{
		this.name = name;
		this.value = method;
		this.first = first;
		this.second = second;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public ValueDelta getDifference()
	{
		return first;
	}

	@Override
	public ValueDelta getBase()
	{
		return second;
	}

	@Override
	public SessionConfig getValue()
	{
		return value;
	}

	@Override
	public String getLabel()
	{
		return name;
	}

	@Override
	public String getDescription2()
	{
		return null;
	}

	@Override
	public String getTooltip()
	{
		return null;
	}
}
