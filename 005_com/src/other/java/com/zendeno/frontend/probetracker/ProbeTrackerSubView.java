/*
 * A non-interactive chart shown under the main tracker view; it reports data presence and series
 * count through TelemetryHelper, based on the session configuration.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart2.DifferentialChart;
import com.zendeno.frontend.probeview.TelemetryHelper;

public class ProbeTrackerSubView extends DifferentialChart<FrontendContext> {

    public ProbeTrackerSubView(ProbeTrackerView mainView) {
        super(mainView);

        // The chart is initialized before TelemetryHelper attaches it to the main view.
        initChart();
        TelemetryHelper.attachTo(this, mainView);
    }

    @Override
    public void activate() {
        super.activate();

        // Listeners are registered only after the superclass has finished activating.
        TelemetryHelper.registerListeners(this);
    }

    @Override
    protected boolean isInteractive() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return TelemetryHelper.hasSessionConf(this);
    }

    @Override
    public int getSeriesCount() {
        return TelemetryHelper.getOptionCount(this);
    }
}
