/*
 * Hotspot comparison between two snapshots. refresh keeps the calling class filter mode from the
 * comparison entries, and update sends it with the selected threads in a hotspot request for each
 * snapshot, storing the root node and total time as that snapshot's selection. isEqual then uses
 * both selections to treat a pair of nodes as insignificant.
 */
package com.zendeno.frontend.f.b.comparison;

import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.command.CallingClassFilterMode;
import com.zendeno.core.comm.command.FilteredCallTreeCommand;
import com.zendeno.core.comm.response.CpuHotspotsData;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.view.diff.ThreadSelector;
import com.zendeno.frontend.calltree.SizedNode;
import com.zendeno.frontend.f.b.b.treecolumns.ComparisonTreeBase;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.session.Session;

import java.util.Map;

public class HotspotComparison extends ComparisonTreeBase
{
	/**
	 * As a share of the snapshot total, 0.0005 is 0.05%.
	 */
	private static final float SIGNIFICANCE_THRESHOLD = 0.0005F;
	private static final String HOTSPOTS_KEY = "zendeno.comparisons.cpu.hotspots";
	private CallingClassFilterMode filteredClasses;

	public HotspotComparison (ComparisonData comparisonData_, SnapshotComparisonFrame window_)
	{
		super (comparisonData_, window_);
	}

	@Override
	public String getPanelTitle ()
	{
		return HOTSPOTS_KEY;
	}

	@Override
	protected ExportView createView ()
	{
		return new CallTreeComparisonView (this, getRows ());
	}

	@Override
	public void refresh ()
	{
		super.refresh ();

		Map entries = getData ().getEntries ();

		// update sends whatever value the latest refresh stored, so a refresh must run before it
		// for the filter to apply.
		filteredClasses = (CallingClassFilterMode) lookupValue ("filteredClasses", entries);
	}

	@Override
	public void update (int snapshot_, SnapshotLoader tunnel_) throws SnapshotException
	{
		super.update (snapshot_, tunnel_);
		Session config = createViewFor (tunnel_);
		ThreadSelector cache = getCache ();
		// The selected threads and the thread status come from the shared cache loaded by the base
		// class on refresh.
		FilteredCallTreeCommand request = new FilteredCallTreeCommand (true, repaintOwner (), cache.findSelectedThreads (snapshot_, tunnel_), null, cache.getThreadStatus (), filteredClasses, true, false);
		CpuHotspotsData response = (CpuHotspotsData) tunnel_.request (EvalRequestType.HOTSPOT_TREE_UPDATE, request);
		// The total time goes into the SizedNode, whose getSize isEqual later reads as that
		// snapshot's total.
		setSelection (snapshot_, new SizedNode (response.getRootNode (), response.getTotalTime (), tunnel_.getHeapData (), tunnel_.getAllocations (), config));
	}

	// A pair of nodes is insignificant when both stay below the threshold share of their snapshot's total
	@Override
	protected boolean isEqual (CallNodeData2 left_, CallNodeData2 right_)
	{
		long baseTotal = ((SizedNode) getBaseSelection ()).getSize ();
		long stackTotal = ((SizedNode) getCompareSelection ()).getSize ();

		// If either total is zero, the pair counts as equal and no division by that total happens.
		if (baseTotal == 0 || stackTotal == 0)
		{
			return true;
		}

		float baseThreshold = left_.getValue () * 1.0F / baseTotal;
		float stackThreshold = right_.getValue () * 1.0F / stackTotal;

		// For example, with both totals at 1,000,000, values 400 and 600 give 0.0004 and 0.0006;
		// the second is not below 0.0005, so the pair is not equal.
		return baseThreshold < SIGNIFICANCE_THRESHOLD && stackThreshold < SIGNIFICANCE_THRESHOLD;
	}
}
