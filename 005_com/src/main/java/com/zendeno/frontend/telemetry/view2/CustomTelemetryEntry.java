/*
 * Shows one custom telemetry as a chart over a CustomTelemetrySeries and also hands out the
 * ChartTelemetry it was built for. Each refresh runs the base chart refresh first and then lets
 * TelemetryErrors attach or clear a per-series error panel on this chart.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.telemetry.ChartTelemetry;
import com.zendeno.telemetry.TelemetryGroup;
import com.zendeno.core.d.telemetry.CustomTelemetrySeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryView;

public class CustomTelemetryEntry extends TelemetryView implements TelemetryProvider {
	private ChartTelemetry customTelemetry;

	public CustomTelemetryEntry(ViewHost viewHost, CustomTelemetrySeries dataSource, ChartTelemetry customTelemetry) {
		super(viewHost, dataSource, AbstractSection.DEFAULT_POLICY);
		this.customTelemetry = customTelemetry;
	}

	/**
	 * The constructor only accepts a CustomTelemetrySeries, so this cast always matches what was
	 * passed to the base class.
	 */
	public CustomTelemetrySeries getProbeDataSource() {
		return (CustomTelemetrySeries) super.getDataSource();
	}

	@Override
	protected void refreshTelemetry() {
		// Base refresh must run first so the series are up to date before their error states are
		// sampled.
		super.refreshTelemetry();
		CustomTelemetrySeries dataSource = getProbeDataSource();
		TelemetryErrors.populateErrors(this, dataSource);
	}

	@Override
	public TelemetryGroup getTelemetryEntry() {
		return customTelemetry;
	}

	/**
	 * Narrows the return to the concrete series, so callers of either getter get the same object.
	 */
	@Override
	public MetricSeries getDataSource() {
		return getProbeDataSource();
	}
}
