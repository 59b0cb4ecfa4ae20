/*
 * Session view for one custom telemetry; after each data update it applies the telemetry's
 * per-series error statuses to its chart.
 */
package com.zendeno.frontend.telemetry3;

import com.zendeno.core.metrics.CustomTelemetry;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.datafeed.ProbeSessionView;

public class TelemetryView extends ProbeSessionView {
    public TelemetryView(TelemetriesView parent, CustomTelemetry metrics) {
        super(parent, metrics, CpuViewBase.availability);
    }

    public CustomTelemetry getTelemetryConfig() {
        return (CustomTelemetry) super.getMetrics();
    }

    @Override
    protected void dataUpdated() {
        // super.dataUpdated runs first, and then the statuses for the new samples are applied.
        super.dataUpdated();
        TelemetryStatuses.applyStatuses(this, getTelemetryConfig());
    }

    @Override
    public MetricBase getMetrics() {
        // Returns the same object as getTelemetryConfig, typed as MetricBase.
        return getTelemetryConfig();
    }
}
