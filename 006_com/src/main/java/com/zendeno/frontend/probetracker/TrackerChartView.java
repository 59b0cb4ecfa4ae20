/*
 * Chart renderer for the probe tracker, built by ProbeTrackerView.createChartView and attached to
 * that view through ThreadViewUtil. It never shows a legend, does not compute scales, and supports
 * zooming. Auto scaling and the data maximum come from ThreadViewUtil.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.charts.GraphRenderer;
import com.zendeno.frontend.i.windows.ThreadViewUtil;

public class TrackerChartView extends GraphRenderer {
    public TrackerChartView(final ProbeTrackerView p_panel) {
        super(p_panel);
        initComponents();
        ThreadViewUtil.attachView(this, p_panel);
    }

    /**
     * The constructor builds the components itself, once the renderer knows its view.
     */
    @Override
    protected boolean computeScales() {
        return false;
    }

    protected boolean isLegendVisible() {
        return false;
    }

    protected boolean isAutoScaled() {
        // Auto scaling applies only when ThreadViewUtil reports a server for this chart.
        return ThreadViewUtil.hasServer(this);
    }

    @Override
    public int getDataMax() {
        // The data maximum is the session count reported by ThreadViewUtil.
        return ThreadViewUtil.getSessionCount(this);
    }

    @Override
    protected boolean supportsZoom() {
        return true;
    }

    /**
     * Tracker times count from the session's time origin.
     */
    @Override
    public int getInitialZoom() {
        return ((FrontendFrame) getSession()).getSessionView().getTimeOrigin();
    }
}
