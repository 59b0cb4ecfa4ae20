/*
 * Builds the allocation hot-spot comparison. On each snapshot update it sends a hot-spot request
 * filtered by liveness, by the class selection resolved for that snapshot and by a calling-class
 * filter mode, then stores the result as that snapshot's diff context. These filter values are
 * read from the comparison entries in refresh, so refresh must run before update. Rows are shown
 * through HotspotComparisonView.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.command.CallingClassCommand;
import com.zendeno.core.comm.command.CallingClassFilterMode;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.response.AllocationResponse;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.view.diff.DiffContext;
import com.zendeno.frontend.f.b.b.treecolumns.CostDataView;
import com.zendeno.frontend.export.ExportView;

import java.util.Map;

public class MemoryHotspotsComparison extends CostDataView
{
	private static final String COMPARISON_KEY = "zendeno.comparisons.memory.hotspots";

	private LivenessMode livenessType;
	private ClassFilter firstClassSelection;
	private CallingClassFilterMode filteredClasses;

	public MemoryHotspotsComparison(ComparisonData comparison, SnapshotComparisonFrame frame)
	{
		super(comparison, frame);
	}

	@Override
	public String getPanelTitle()
	{
		return COMPARISON_KEY;
	}

	@Override
	protected ExportView createView()
	{
		return new HotspotComparisonView(this, getRows());
	}

	@Override
	public int count()
	{
		// Same flags as the call-tree comparison: bits 1, 2 and 8 added to the inherited value.
		return super.count() | 1 | 8 | 2;
	}

	@Override
	public void refresh()
	{
		super.refresh();

		Map context = getData().getEntries();

		firstClassSelection = (ClassFilter) lookupValue("firstClassSelection", context);
		// Only liveness has a default, LIVE; the class selection and filter mode stay as found in
		// the entries, null included.
		livenessType = (LivenessMode) lookupValueOrDefault("livenessType", context, LivenessMode.LIVE);
		filteredClasses = (CallingClassFilterMode) lookupValue("filteredClasses", context);
	}

	@Override
	public void update(int snapshot, SnapshotLoader loader) throws SnapshotException
	{
		super.update(snapshot, loader);

		CallingClassCommand command;

		command = new CallingClassCommand(true, repaintOwner(), livenessType, null, false,
				ClassSelectionResolver.resolveClassSelection(loader, firstClassSelection), filteredClasses, false);
		AllocationResponse response = (AllocationResponse) loader.request(EvalRequestType.ALLOCATION_HOTSPOT_UPDATE, command);

		setSelection(snapshot, new DiffContext(response.getDataSet(), loader.getHeapData(),
				loader.getAllocations(), createViewFor(loader)));
	}
}
