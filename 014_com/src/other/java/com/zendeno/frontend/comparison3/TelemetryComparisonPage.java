/*
 * Comparison runner for one telemetry comparison type. It builds a TelemetryComparison with the
 * page's statistics, uses ComparedMeasurementsPage to choose series, and returns no note.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.telemetry.TelemetryComparison;

/**
 * Generic page for comparisons that operate on all telemetry measurements.
 */
public class TelemetryComparisonPage extends ComparisonPage {

	public TelemetryComparisonPage(VmTelemetryComparison owner, ComparisonType type) {
		super(owner, type);
	}
	
	@Override
	protected Comparison createComparison(ComparisonInfo comparisonInfo) {
		return new TelemetryComparison(comparisonInfo, getComparisonContext(), getStatistics());
	}

	@Override
	public String getNote() {
		return null;
	}

	@Override
	protected MeasurementSelectionPage createMeasurementPage() {
		// Each call creates a new measurement page bound to this runner, for createSteps to add.
		return new ComparedMeasurementsPage(this);
	}
}
