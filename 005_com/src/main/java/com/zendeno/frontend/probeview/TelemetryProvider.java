/*
 * Exposes a chart's metric series; OverviewView treats charts implementing it as built-in
 * telemetry rows.
 */
package com.zendeno.frontend.probeview;

import com.zendeno.core.d.telemetry.MetricSeries;

public interface TelemetryProvider {

	public MetricSeries getTelemetry();

}
