/*
 * A comparison tree row for one payload entry that holds the time and count differences plus a
 * description. The time column is formatted with the display type and unit family from the CPU
 * call tree comparison settings fetched through the model. The count column uses the same display
 * type with no unit family and ends in " inv. ".
 */
package com.zendeno.frontend.f.b.comparison;

import com.zendeno.frontend.view.diff.DiffFormatter;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.tree.PayloadNode;
import com.zendeno.session.views.comparison.CpuCallTreeComparison;
import com.zendeno.chart.options.UnitFamily;

import java.util.Map;

public class ComparisonRow extends PayloadNode
{
	private ComparisonTreeModel model;
	private DiffValue timeTotals;
	private DiffValue countTotals;
	private String description;

	public ComparisonRow (ComparisonTreeModel model_, DiffValue timeTotals_, DiffValue countTotals_, String description_)
	{
		model = model_;
		timeTotals = timeTotals_;
		countTotals = countTotals_;
		description = description_;
	}

	@Override
	protected void appendTime (StringBuilder buffer)
	{
		CpuCallTreeComparison label = buildLabel ();
		// Time uses the unit family from the current settings and ends with a single space.
		DiffFormatter.appendDiff (buffer, timeTotals, label.getDifferenceDisplayType (), CallTree.TIME, (UnitFamily)model.rebuildModel ().getUnitFamily (), true, false);
		buffer.append (" ");
	}

	@Override
	protected void appendCount (StringBuilder buffer)
	{
		CpuCallTreeComparison label = buildLabel ();
		DiffFormatter.appendDiff (buffer, countTotals, label.getDifferenceDisplayType (), CallTree.COUNT, null, false, false);
		buffer.append (" inv. ");
	}

	@Override
	public long getTime ()
	{
		// Sorting and other readers of getTime see the difference, not either snapshot's raw
		// value.
		return timeTotals.getDelta ();
	}

	@Override
	public int getCount ()
	{
		// The count delta is a long and is cast to int here, so values outside the int range are
		// truncated.
		return (int) countTotals.getDelta ();
	}

	@Override
	public String getDescription ()
	{
		return description;
	}

	@Override
	public void loadSettings (Map map_)
	{
		super.loadSettings (map_);

		// Both base values are stored as decimal strings next to whatever the parent put into the
		// map.
		map_.put ("timeBase", String.valueOf (timeTotals.getBaseValue ()));
		map_.put ("countBase", String.valueOf (countTotals.getBaseValue ()));
	}

	/**
	 * Settings are fetched again on every call, so formatting follows any change to them without
	 * rebuilding the row.
	 */
	private CpuCallTreeComparison buildLabel ()
	{
		return model.rebuildModel ();
	}
}
