/*
 * Data feed view for one custom telemetry, using the availability setting of the CPU view base.
 * After the base view is built, TelemetryLineSupport adds the telemetry's settings, and getMetric
 * is narrowed to the TotalTelemetry it was built with.
 */
package com.zendeno.frontend.telemetry3;

import com.zendeno.core.metrics.MetricBase;
import com.zendeno.core.metrics.TotalTelemetry;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.datafeed.ProbeDataFeedView;

public class TelemetryLineNode extends ProbeDataFeedView
{
    public TelemetryLineNode(TelemetriesView frontend, TotalTelemetry telemetry)
    {
        super(frontend, telemetry, CpuViewBase.availability);
    }

    public TotalTelemetry getTelemetry()
    {
        return (TotalTelemetry) super.getMetric();
    }

    @Override
    protected void setupView()
    {
        super.setupView();
        // Configuration runs after super.setupView, so it works on components that already exist.
        TelemetryLineSupport.configure(this, getTelemetry());
    }

    @Override
    public MetricBase getMetric()
    {
        return getTelemetry();
    }
}
