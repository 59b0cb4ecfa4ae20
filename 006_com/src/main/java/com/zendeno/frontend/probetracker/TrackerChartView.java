package com.zendeno.frontend.probetracker;

import com.zendeno.frontend.d.b.charts.GraphRenderer;
import com.zendeno.frontend.i.windows.ThreadViewUtil;

/**
 * Chart that draws the tracker time series with no legend, attached to its tracker view.
 */
public class TrackerChartView extends GraphRenderer {
    public TrackerChartView(final ProbeTrackerView p_panel) {
        super(p_panel);
        initComponents();
        ThreadViewUtil.attachView(this, p_panel);
    }

    @Override
    protected boolean isLegendVisible() {
        return false;
    }

    @Override
    protected boolean isAutoScaled() {
        // Auto scaling is used only when ThreadViewUtil reports a server for this view.
        return ThreadViewUtil.hasServer(this);
    }

    @Override
    public int getMaxValue() {
        return ThreadViewUtil.getSessionCount(this);
    }
}
