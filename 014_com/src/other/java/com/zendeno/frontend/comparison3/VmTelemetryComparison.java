/*
 * Wizard for VM telemetry that offers four comparisons. Memory gets a dedicated page with memory
 * type and pool selection, while object, class and thread statistics use the generic telemetry
 * page. Each call to showOverlay builds fresh page instances bound to this wizard.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison.snapshots.SnapshotRef;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard for VM telemetry comparisons.
 */
public class VmTelemetryComparison extends ComparisonWizard {
	
	public VmTelemetryComparison(AnalysisHost cl, SnapshotRef ref) {
		super("VM telemetry", cl, ref);
	}
	
	@Override
	protected List<AbstractComparison> showOverlay() {
		List<AbstractComparison> overlays = new ArrayList<AbstractComparison>();
		// Heap statistics use MemoryComparisonPage, which adds the memory type step; the other
		// three share the generic page, each with a different comparison type.
		overlays.add(new MemoryComparisonPage(this));
		overlays.add(new TelemetryComparisonPage(this, ComparisonType.OBJECT_STATISTICS));
		overlays.add(new TelemetryComparisonPage(this, ComparisonType.CLASS_STATISTICS));
		overlays.add(new TelemetryComparisonPage(this, ComparisonType.THREAD_STATISTICS));
		return overlays;
	}

	@Override
	protected String getIntroText() {
		return "All comparisons are between multiple snapshots and compare certain values of the selected " +
			"telemetry type.";
	}
}
