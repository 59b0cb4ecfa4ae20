/*
 * Chart panel for a TelemetryView: a non-scrolling chart with a legend, attached to its view
 * through ViewSupport, whose time offset is read from the session frame's main panel.
 */
package com.zendeno.frontend.telemetry2;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.base.view.graph.ChartPanelBase;
import com.zendeno.frontend.datafeed.ViewSupport;

public class TelemetryChartDelegate extends ChartPanelBase<SessionFrame>
{
    public TelemetryChartDelegate(TelemetryView view)
    {
        super(view);
        initialize();
        ViewSupport.attachTo(this, view);
    }

    @Override
    protected boolean isScrollable()
    {
        return false;
    }

    @Override
    protected boolean isLegendShown()
    {
        return true;
    }

    @Override
    public int getTimeOffset()
    {
        return getSessionFrame().getMainPanel().getTimeOffset();
    }
}
