/*
 * Shared base for comparison views that keeps one ThreadSelector per instance and reloads it from
 * the comparison data's entries on every refresh, so subclasses read the current thread choice
 * through getCache. count adds bits 1 and 2 to whatever the parent reports. isPercentage returns
 * true only when the "useAverageTimes" entry holds CallTimeDifference.AVERAGE_TIMES.
 */
package com.zendeno.frontend.f.b.b.treecolumns;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.threads.CallTimeDifference;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.view.diff.ThreadSelector;

import java.util.Map;

public abstract class ComparisonTreeBase extends CostDataView
{
	private ThreadSelector cache;

	public ComparisonTreeBase (ComparisonData comparisonData_, SnapshotComparisonFrame window_)
	{
		super (comparisonData_, window_);
		cache = new ThreadSelector ();
	}

	@Override
	public void refresh ()
	{
		super.refresh ();

		Map entries = getData ().getEntries ();

		// The selector is loaded after super.refresh so it reads the entries as they stand once
		// the parent has refreshed.
		cache.load (entries);
	}

	protected ThreadSelector getCache ()
	{
		return cache;
	}

	@Override
	public int count ()
	{
		// Bits 1 and 2 are ORed onto the parent value, so they are set whether or not the parent
		// already set them.
		return super.count () | 1 | 2;
	}

	@Override
	protected boolean isPercentage ()
	{
		Map entries = getData ().getEntries ();
		ComparisonEntry percentages = (ComparisonEntry) entries.get ("useAverageTimes");
		return percentages.getValue () == CallTimeDifference.AVERAGE_TIMES;
	}
}
