package com.zendeno.frontend.f.b.b.treecolumns;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.options.time.TimeMode;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.view.diff.ThreadSelector;

import java.util.Map;

/**
 * Base for comparisons that keep a thread selection loaded from the comparison entries and shown
 * as average or total times.
 */
public abstract class ComparisonTreeBase extends TreeComparisonBase
{
	private ThreadSelector cache;

	public ComparisonTreeBase (ComparisonData comparisonData_, SnapshotComparisonFrame window_)
	{
		super (comparisonData_, window_);
		cache = new ThreadSelector ();
	}

	/**
	 * The thread selection is reloaded after the superclass has populated the settings, so it sees
	 * the current entries.
	 */
	@Override
	public void populateSettings ()
	{
		super.populateSettings ();

		Map entries = getComparisonData ().getEntries ();

		cache.load (entries);
	}

	protected ThreadSelector getCache ()
	{
		return cache;
	}

	@Override
	public int getFlags ()
	{
		return super.getFlags () | 1 | 2;
	}

	@Override
	protected boolean isAverageTimes ()
	{
		Map entries = getComparisonData ().getEntries ();
		// Assumes the entries always hold a "useAverageTimes" entry; if it is absent, the cast
		// succeeds but getValue throws.
		ComparisonEntry percentages = (ComparisonEntry) entries.get ("useAverageTimes");
		return percentages.getValue () == TimeMode.AVERAGE_TIMES;
	}
}
