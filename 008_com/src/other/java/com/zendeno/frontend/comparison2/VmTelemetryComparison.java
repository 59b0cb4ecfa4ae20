/*
 * Wizard titled "VM telemetry" that offers four snapshot comparisons: heap, and the generic
 * statistics comparison for object, class and thread statistics. Each getComparisons call builds
 * fresh comparison instances with this wizard as their parent, so no comparison state is shared
 * between calls.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.statistics.telemetry.StatisticsType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.settings.ComparisonSettings;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard for the comparison of the statistics.
 */
public class VmTelemetryComparison extends ComparisonWizard
{
	public VmTelemetryComparison(SnapshotComparisonFrame owner, ComparisonSettings comparisonSettings)
	{
		super("VM telemetry", owner, comparisonSettings);
	}

	@Override
	protected List<Comparison> getComparisons()
	{
		List<Comparison> comparisonList = new ArrayList<Comparison>();
		// The heap comparison is the only one of the four that carries the special-pool page.
		comparisonList.add(new HeapComparison(this));
        comparisonList.add(new StatisticsComparison(this, StatisticsType.OBJECT_STATISTICS));
        comparisonList.add(new StatisticsComparison(this, StatisticsType.CLASS_STATISTICS));
        comparisonList.add(new StatisticsComparison(this, StatisticsType.THREAD_STATISTICS));
		return comparisonList;
	}

	@Override
	protected String getChooserTitle()
	{
		return "All comparisons are between multiple snapshots and " +
				"compare certain values of the selected telemetry type.";
	}
}
