/*
 * Chart panel for a tracker view, whose session-config check and session level come from
 * ViewSupport through the owning SessionFrame.
 */
package com.zendeno.frontend.datafeed;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.base.widgets.chart.ChartPanel;

public class ContentPanel extends ChartPanel<SessionFrame> {

    public ContentPanel(BaseTrackerView<SessionFrame, ?> trackerView) {
        super(trackerView);
        // Registers this panel as an update target of the view's frame.
        ViewSupport.attachTo(this, trackerView);
    }

    @Override
    protected boolean hasSessionData() {
        return ViewSupport.hasSessionConf(this);
    }

    @Override
    public int getSessionLevel() {
        return ViewSupport.getSessionLevel(this);
    }
}
