/*
 * Binds a ProbeWindow to one AggregateTelemetrySeries and the ChartTelemetry it belongs to. After
 * each refresh, the series is checked for errors through TelemetryErrors.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.telemetry.ChartTelemetry;
import com.zendeno.telemetry.TelemetryGroup;
import com.zendeno.core.d.telemetry.AggregateTelemetrySeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.ProbeWindow;

public class TelemetryContext extends ProbeWindow implements TelemetryProvider {

    private ChartTelemetry telemetry;

    public TelemetryContext(ViewHost view, AggregateTelemetrySeries telemetryModel, ChartTelemetry telemetry) {
        super(view, telemetryModel, AbstractSection.DEFAULT_POLICY);
        this.telemetry = telemetry;
    }

    public AggregateTelemetrySeries getTelemetryModel() {
        // Reads super.getDataSource() because getDataSource below is overridden to return this
        // method's result and would otherwise recurse.
        return (AggregateTelemetrySeries) super.getDataSource();
    }

    @Override
    protected void refreshTelemetry() {
        super.refreshTelemetry();

        // The error check runs after the base refresh, so it sees the series as just refreshed.
        TelemetryErrors.checkErrors(this, getTelemetryModel());
    }

    @Override
    public TelemetryGroup getTelemetryEntry() {
        return telemetry;
    }

    @Override
    public MetricSeries getDataSource() {
        return getTelemetryModel();
    }
}
